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
        when (val it = items[index]) {
            is Basket.Block -> BlockRow(it, remember(onRemove, it) { RemoveBlockAction(onRemove, it) })
            is Basket.WaitBlock ->
                WaitRow(
                    it,
                    remember(onRepeat, it) { RepeatWaitAction(onRepeat, it) },
                    remember(onRemoveWait, it) { RemoveWaitAction(onRemoveWait, it) },
                )
            is Basket.Drop ->
                DropRow(it, remember(onRemoveDrop, it) { RemoveDropAction(onRemoveDrop, it) })
        }
    }
}
