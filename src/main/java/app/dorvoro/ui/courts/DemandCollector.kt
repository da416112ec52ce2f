package app.dorvoro.ui.courts

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that asks [model] to fetch the venues and dates of every non-null demand.
 */
private class DemandCollector(private val model: CourtsViewModel) : FlowCollector<CourtsViewModel.Demand?> {
    override suspend fun emit(value: CourtsViewModel.Demand?) {
        // Null means no demand, so nothing is fetched for it.
        if (value != null) {
            // The third argument is always false for fetches made from here.
            model.fetch(value.venues, value.dates, false)
        }
    }
}
