package app.dorvoro.ui.booking

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Each icon lambda is built once here and shared, so every recomposition passes the same instance.
 */
internal object ComposableSingletonsBookingWebScreen {
    /**
     * Exposed as a plain field, with no getter.
     */
    @JvmField
    val closeIcon: @Composable () -> Unit =
        @Composable { Icon(imageVector = Icons.Filled.Close, contentDescription = "Close") }

    @JvmField
    val reloadIcon: @Composable () -> Unit =
        @Composable { Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Reload") }
}
