package app.dorvoro.ui

import app.dorvoro.auth.Account
import app.dorvoro.domain.Booking

/** What the Account screen shows. */
data class AccountUiState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val account: Account? = null,
    val bookings: List<Booking> = emptyList(),
    // notification switches by kind
    val notify: Map<String, Boolean> = emptyMap(),
    val message: String? = null,
)
