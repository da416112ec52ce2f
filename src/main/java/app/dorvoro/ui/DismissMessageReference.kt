/*
 * Binds an AccountViewModel as a no-argument callable that dismisses its message when invoked.
 */
package app.dorvoro.ui

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class DismissMessageReference(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AccountViewModel::class.java,
    "dismissMessage",
    "dismissMessage()V",
    0
), Function0<Any?> {
    /**
     * Casts the receiver on every call, so it must be an AccountViewModel.
     */
    override fun invoke() {
        (receiver as AccountViewModel).dismissMessage()
    }
}
