/*
 * Fixed lists of gradient color stops, plus one solid text color, for backgrounds, chrome and
 * accents.
 */
package app.dorvoro.ui.theme

import androidx.compose.ui.graphics.Color

/** Gradient color stops for the page, chrome and accents. */
object Grads {
    /**
     * Three stops where the others mostly have two; a gradient brush spreads the stops evenly
     * unless positions are given.
     */
    val page: List<Color> = listOf(
        Color(0xFFEFEAFF), Color(0xFFEAEEFF), Color(0xFFE6F0FF))
    val dom: List<Color> = listOf(Color(0xFF2A64F5), Color(0xFF5B2CF0))
    val bloom: List<Color> = listOf(
        Color(0xFF2A64F5), Color(0xFF5B2CF0), Color(0xFFB026F5))
    val all: List<Color> = listOf(Color(0xFF2A64F5), Color(0xFFB026F5))
    val pin: List<Color> = listOf(Color(0xFF42A2FD), Color(0xFF1F5FF2))
    val logout: List<Color> = listOf(Color(0xFFFF6B5E), Color(0xFFE5392F))
    val confirmed: List<Color> = listOf(Color(0xFFB026F5), Color(0xFF0B3B8C))
    /**
     * Five stops drawn evenly along the confirm gradient, with confirmText as the color meant for
     * text laid over it.
     */
    val confirm: List<Color> = listOf(
        Color(0xFFF6FE42), Color(0xFFE6FD38), Color(0xFFC6FB2A),
        Color(0xFF95F215), Color(0xFF62E008))
    val confirmText = Color(0xFF08210F)
    val cancel: List<Color> = listOf(Color(0xFFFF3B30), Color(0xFFA3140C))
}
