package app.dorvoro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.dorvoro.domain.Basket

/** Renders the basket item at an index as a block, wait or drop row, each with remembered actions.
 * Items of any other type render nothing. */
class BasketItemContent(
    private val items: List<Any?>,
    private val onRemove: (Basket.Block) -> Unit,
    private val onRepeat: (Basket.WaitBlock, Basket.Repeat) -> Unit,
    private val onRemoveWait: (Basket.WaitBlock) -> Unit,
    private val onRemoveDrop: (Basket.Drop) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each action is remembered keyed on both callback and item, so a row gets a new action
        // only when either changes. The same instance is kept across recompositions otherwise.
        // Items matching none of the three types, including null, fall through and render nothing.
        // The scope is accepted but unused here.
        when (val item = items[index]) {
            is Basket.Block -> BlockRow(item, remember(onRemove, item) { RemoveBlockAction(onRemove, item) })
            is Basket.WaitBlock ->
                WaitRow(
                    item,
                    remember(onRepeat, item) { RepeatWaitAction(onRepeat, item) },
                    remember(onRemoveWait, item) { RemoveWaitAction(onRemoveWait, item) },
                )
            is Basket.Drop ->
                DropRow(item, remember(onRemoveDrop, item) { RemoveDropAction(onRemoveDrop, item) })
        }
    }
}
