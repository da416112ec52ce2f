package app.dorvoro.ui

import app.dorvoro.domain.Basket

/** A stable removal action for a DROP item. */
internal class RemoveDropAction(
    private val onRemoveDrop: (Basket.Drop) -> Unit,
    private val item: Basket.Drop,
) : () -> Unit {
    /**
     * Removes exactly the drop item this action was built for.
     */
    override fun invoke() = onRemoveDrop(item)
}
