/*
 * Binds a CourtsViewModel as a one-argument callable that removes a Basket.WaitBlock when invoked.
 */
package app.dorvoro.ui

import app.dorvoro.domain.Basket
import app.dorvoro.ui.courts.CourtsViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class RemoveWaitBlockReference(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    CourtsViewModel::class.java,
    "remove",
    "remove(Lapp/dorvoro/domain/Basket\$WaitBlock;)V",
    0
), Function1<Basket.WaitBlock, Any?> {
    /**
     * The WaitBlock parameter type sends this call to the matching remove overload.
     */
    override fun invoke(block: Basket.WaitBlock) {
        (receiver as CourtsViewModel).remove(block)
    }
}
