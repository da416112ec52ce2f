package app.dorvoro.ui

import app.dorvoro.domain.Basket

/** A stable remove action for a block item. */
internal class RemoveBlockAction(
    private val onRemove: (Basket.Block) -> Unit,
    private val item: Basket.Block,
) : () -> Unit {
    /**
     * Forwards the item captured at construction, so the callback never needs its own closure.
     */
    override fun invoke() = onRemove(item)
}
