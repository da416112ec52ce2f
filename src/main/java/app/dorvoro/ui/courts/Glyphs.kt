package app.dorvoro.ui.courts

import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextMeasurer

/**
 * Text measurer plus the bell and close icons used when drawing.
 */
internal class Glyphs(
    val text: TextMeasurer,
    val bell: Painter,
    val close: Painter,
)
