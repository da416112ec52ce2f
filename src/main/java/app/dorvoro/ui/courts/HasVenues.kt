package app.dorvoro.ui.courts

import app.dorvoro.domain.Venue

/**
 * Whether the venue list has any entries; the VM derives its empty state
 * through this.
 */
internal fun hasVenues(venues: List<Venue>) = venues.isNotEmpty()
