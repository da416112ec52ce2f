package app.dorvoro.ui.courts

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted state to `CourtsViewModel.demandOf(state)` and hands the
 * result downstream.
 */
internal class DemandMapper(
    private val downstream: FlowCollector<CourtsViewModel.Demand?>,
    private val model: CourtsViewModel,
) : FlowCollector<CourtsUiState> {
    override suspend fun emit(value: CourtsUiState) {
        // Every state is mapped, so downstream sees null when a state has no demand.
        downstream.emit(model.demandOf(value))
    }
}
