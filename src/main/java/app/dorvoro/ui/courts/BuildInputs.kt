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
    names: List<String>,
    venue: Venue,
    basket: Basket,
    rows: Pair<List<Booking>, List<Alert>>,
) = CourtsViewModel.Inputs(venues, names, venue, basket, rows.first, rows.second)
