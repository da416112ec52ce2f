/*
 * Disposal result that calls the delegate's current lambda with false, read at dispose time rather
 * than at creation, when the effect leaves.
 */
package app.dorvoro.ui.courts

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class OnDispose(private val reportDelegate: State<(Boolean) -> Unit>) :
            DisposableEffectResult {
        override fun dispose() {
            reportDelegate.value.invoke(false)
        }
    }
