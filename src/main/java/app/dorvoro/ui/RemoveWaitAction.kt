package app.dorvoro.ui

import app.dorvoro.domain.Basket

/** A stable removal action for a WAIT item. */
internal class RemoveWaitAction(
    private val onRemoveWait: (Basket.WaitBlock) -> Unit,
    private val item: Basket.WaitBlock,
) : () -> Unit {
    /**
     * Removes exactly the wait item this action was built for.
     */
    override fun invoke() = onRemoveWait(item)
}
