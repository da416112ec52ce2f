package app.dorvoro.ui.courts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow that maps the upstream CourtsUiState values to their Demand.
 */
private class DemandFlow(
    private val upstream: Flow<CourtsUiState>,
    private val model: CourtsViewModel,
) : Flow<CourtsViewModel.Demand?> {
    override suspend fun collect(collector: FlowCollector<CourtsViewModel.Demand?>) {
        // Each collect starts a fresh upstream collection with its own mapper.
        upstream.collect(DemandMapper(collector, model))
    }
}
