package app.dorvoro.ui.courts

import app.dorvoro.domain.Alert
import app.dorvoro.domain.Booking

/**
 * Pairs one emission of today's bookings with the watched alerts.
 */
internal fun combineBookings(today: List<Booking>, watched: List<Alert>) = today to watched
