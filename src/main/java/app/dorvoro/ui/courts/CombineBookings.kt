package app.dorvoro.ui.courts

import app.dorvoro.domain.Alert
import app.dorvoro.domain.Booking

/**
 * Pairs one emission of the user's bookings with the watched alerts.
 */
internal fun combineBookings(bookings: List<Booking>, watched: List<Alert>) = bookings to watched
