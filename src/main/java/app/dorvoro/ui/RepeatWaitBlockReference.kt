/*
 * Binds a CourtsViewModel as a two-argument callable that applies a Basket.Repeat to a
 * Basket.WaitBlock through repeat.
 */
package app.dorvoro.ui

import app.dorvoro.domain.Basket
import app.dorvoro.ui.courts.CourtsViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 matches the two invoke parameters, in the block-then-repeat order the descriptor gives.
 */
private class RepeatWaitBlockReference(receiver: Any?) : FunctionReferenceImpl(
    2,
    receiver,
    CourtsViewModel::class.java,
    "repeat",
    "repeat(Lapp/dorvoro/domain/Basket\$WaitBlock;Lapp/dorvoro/domain/Basket\$Repeat;)V",
    0
), Function2<Basket.WaitBlock, Basket.Repeat, Any?> {
    override fun invoke(block: Basket.WaitBlock, repeat: Basket.Repeat) {
        (receiver as CourtsViewModel).repeat(block, repeat)
    }
}
