package app.dorvoro.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.dorvoro.ui.courts.CourtsViewModel

/**
 * On dispose, stops observing the lifecycle and marks the Courts screen
 * as no longer visible.
 */
class OnDisposeResult(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val courts: CourtsViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first so that no later lifecycle event can reach the view model
        // after it is marked hidden.
        lifecycle.removeObserver(observer)
        courts.setVisible(false)
    }
}
