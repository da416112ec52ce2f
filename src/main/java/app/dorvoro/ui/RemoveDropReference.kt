/*
 * Binds a CourtsViewModel as a one-argument callable that removes a Basket.Drop when invoked.
 */
package app.dorvoro.ui

import app.dorvoro.domain.Basket
import app.dorvoro.ui.courts.CourtsViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor picks the Drop overload among the remove methods of CourtsViewModel.
 */
private class RemoveDropReference(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    CourtsViewModel::class.java,
    "remove",
    "remove(Lapp/dorvoro/domain/Basket\$Drop;)V",
    0
), Function1<Basket.Drop, Any?> {
    override fun invoke(drop: Basket.Drop) {
        (receiver as CourtsViewModel).remove(drop)
    }
}
