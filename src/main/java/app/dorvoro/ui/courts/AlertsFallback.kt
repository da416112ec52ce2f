package app.dorvoro.ui.courts

import app.dorvoro.domain.Alert
import kotlinx.coroutines.flow.FlowCollector

/**
 * On failure the alerts flow falls back to an empty list.
 */
private suspend fun alertsFallback(collector: FlowCollector<List<Alert>>, @Suppress("UNUSED_PARAMETER") e: Throwable) {
    // The error is dropped; collectors see an empty list, not the failure.
    collector.emit(emptyList())
}
