/*
 * Binds an AccountViewModel as a two-argument callable that passes one Push.Kind and an enabled
 * flag to setNotify.
 */
package app.dorvoro.ui

import app.dorvoro.push.Push
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetNotifyReference(receiver: Any?) : FunctionReferenceImpl(
    2,
    receiver,
    AccountViewModel::class.java,
    "setNotify",
    "setNotify(Lapp/dorvoro/push/Push\$Kind;Z)V",
    0
), Function2<Push.Kind, Boolean, Any?> {
    /**
     * The descriptor's Z marks enabled as a primitive boolean.
     */
    override fun invoke(kind: Push.Kind, enabled: Boolean) {
        (receiver as AccountViewModel).setNotify(kind, enabled)
    }
}
