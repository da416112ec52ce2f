package app.dorvoro.ui.courts

import app.dorvoro.domain.Booking
import kotlinx.coroutines.flow.FlowCollector

/**
 * On failure the bookings flow falls back to an empty list.
 */
private suspend fun bookingsFallback(collector: FlowCollector<List<Booking>>, @Suppress("UNUSED_PARAMETER") e: Throwable) {
    // The error is dropped; collectors see an empty list, not the failure.
    collector.emit(emptyList())
}
