/*
 * Binds a CourtsViewModel as a one-argument callable that removes a Basket.Block when invoked.
 */
package app.dorvoro.ui

import app.dorvoro.domain.Basket
import app.dorvoro.ui.courts.CourtsViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor names the Block overload, which sets this reference apart from the Drop and
 * WaitBlock ones.
 */
private class RemoveBlockReference(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    CourtsViewModel::class.java,
    "remove",
    "remove(Lapp/dorvoro/domain/Basket\$Block;)V",
    0
), Function1<Basket.Block, Any?> {
    override fun invoke(block: Basket.Block) {
        (receiver as CourtsViewModel).remove(block)
    }
}
