package app.dorvoro.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Coin dimensions: outer [size] and [glyph] size. */
enum class Coin(val size: Dp, val glyph: Dp) {
    /**
     * Glyph is a little over half the outer size: 18 of 34 dp.
     */
    HEADER(34.dp, 18.dp),
}
