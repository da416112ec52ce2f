@file:JvmName("IconsKt")

package app.dorvoro.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Rounded-rectangle path: edges joined by quarter arcs of radius r; r above half of w or h makes
 * the edges run backwards.
 */
private fun rect(x: Float, y: Float, w: Float, h: Float, r: Float): String =
    "M${x + r} ${y}H${x + w - r}A$r $r 0 0 1 ${x + w} ${y + r}V${y + h - r}" +
        "A$r $r 0 0 1 ${x + w - r} ${y + h}H${x + r}A$r $r 0 0 1 $x ${y + h - r}" +
        "V${y + r}A$r $r 0 0 1 ${x + r} ${y}Z"
/**
 * Full circle as two half arcs, since one arc with equal start and end points draws nothing.
 */
private fun circle(cx: Float, cy: Float, r: Float): String =
    "M${cx - r} ${cy}A$r $r 0 1 0 ${cx + r} ${cy}A$r $r 0 1 0 ${cx - r} ${cy}Z"

/** Rounded line icon built from [paths] at 24dp. */
private fun icon(strokeW: Float, vararg paths: String): ImageVector {
    // Viewport matches the 24dp size, so path coordinates are in dp.
    val b = ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp,
        viewportWidth = 24f, viewportHeight = 24f)
    for (p in paths) {
        // Stroke only, no fill; black stroke lets the icon be tinted at draw time.
        b.addPath(
            pathData = PathParser().parsePathString(p).toNodes(),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = strokeW,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
    return b.build()
}
