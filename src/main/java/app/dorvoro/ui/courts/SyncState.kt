package app.dorvoro.ui.courts

import app.dorvoro.domain.Venue

/** Live state of a court sync, with the venues that need a fresh login. */
data class SyncState(
    val running: Boolean = false,
    val needsLogin: List<Venue> = emptyList(),
)
