package app.dorvoro.ui.courts

import app.dorvoro.data.BookingSync
import app.dorvoro.data.BookingsList
import app.dorvoro.domain.Basket
import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingLinks
import app.dorvoro.ui.booking.BookingPage

/**
 * Pairs each marked drop whose venue has a slug with the cancellation it stands
 * for and the booking page to open for it, records the cancellations on the
 * model and opens the pages. Drops whose venue is unknown or has no slug are
 * skipped.
 */
suspend fun confirmDrops(
    marked: List<Pair<Basket.Drop, Booking>>,
    model: CourtsViewModel,
    open: (List<BookingPage>) -> Unit,
    state: CourtsUiState,
) {
    // Keeps each cancellation beside its page so both lists stay in the same order.
    val cancels = ArrayList<Pair<CourtsViewModel.Cancel, BookingPage>>()
    for ((drop, booking) in marked) {
        // Venues are matched by id; with duplicate ids the first one found is used.
        val venue = state.directory.firstOrNull { it.id == booking.venueId }
        val slug = venue?.slug
        if (venue != null && slug != null) {
            // Use the booking's own id when it yields a details link.
            val direct = booking.id.takeIf { id ->
                BookingLinks.bookingDetails(
                    slug,
                    id,
                ) != null
            }
            // Otherwise look the booking up among the venue's booked sessions
            // for that day; null when no sessions are known.
            val guid = direct ?: model.syncer.bookedSessions(slug, booking.date)
                ?.let { BookingSync.guidOnPublicDay(booking, it) }
            // Link to the booking's details page when an id is known, else to
            // the venue's bookings list.
            val url = guid?.let { BookingLinks.bookingDetails(slug, it) }
                ?: BookingsList.url(slug)
            // guid may be null, so the cancellation is still recorded but without a session id.
            cancels += CourtsViewModel.Cancel(drop, booking, guid) to BookingPage(url, drop.title, booking)
        }
    }
    // This replaces any earlier cancellations, even with an empty list when every drop is skipped.
    model.cancels = cancels.map { it.first }
    // Pages open in the same order as model.cancels, one page per cancellation.
    open(cancels.map { it.second })
}
