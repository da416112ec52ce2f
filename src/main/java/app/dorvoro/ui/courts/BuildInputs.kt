package app.dorvoro.ui.courts

import app.dorvoro.domain.Alert
import app.dorvoro.domain.Basket
import app.dorvoro.domain.Booking
import app.dorvoro.domain.Venue

/**
 * Builds the VM's Inputs record from one combined emission, unpacking the
 * bookings/alerts pair.
 */
internal fun buildInputs(
    venues: List<Venue>,
    savedIds: List<String>,
    venue: Venue,
    basket: Basket,
    bookingsAndAlerts: Pair<List<Booking>, List<Alert>>,
) = CourtsViewModel.Inputs(venues, savedIds, venue, basket, bookingsAndAlerts.first, bookingsAndAlerts.second)
