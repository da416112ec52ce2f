package app.dorvoro.ui.courts

import app.dorvoro.data.BasketStore
import app.dorvoro.domain.Basket
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that saves every emitted basket to [store].
 */
private class BasketSaver(private val store: BasketStore) : FlowCollector<Basket> {
    /**
     * Each basket is saved in order; the next emission waits until this save returns.
     */
    override suspend fun emit(value: Basket) { store.save(value) }
}
