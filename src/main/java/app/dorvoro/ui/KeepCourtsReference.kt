/*
 * Binds a CourtsViewModel as a two-argument callable that passes a drop kind and a key to keep
 * when invoked.
 */
package app.dorvoro.ui

import app.dorvoro.domain.Basket
import app.dorvoro.ui.courts.CourtsViewModel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.Unit

/**
 * Arity 2 matches the two invoke parameters, in the kind-then-key order the descriptor gives.
 */
private class KeepCourtsReference(receiver: Any?) : FunctionReferenceImpl(
    2,
    receiver,
    CourtsViewModel::class.java,
    "keep",
    "keep(Lapp/dorvoro/domain/Basket\$Drop\$Kind;Ljava/lang/String;)V",
    0
), Function2<Basket.Drop.Kind, String, Any?> {
    override fun invoke(kind: Basket.Drop.Kind, key: String) {
        (receiver as CourtsViewModel).keep(kind, key)
    }
}
