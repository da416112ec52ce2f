/*
 * Builds the app's stroked line icons from SVG path strings. The rect and circle helpers write
 * path text, icon parses each string and strokes it on a 24 by 24 viewport, and CbIcons builds
 * every icon once, on first use of the object.
 */
package app.dorvoro.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Traces clockwise from just past the top-left corner, four straight edges with quarter arcs
 * between. For example, rect(6, 4, 12, 15, 6) has r equal to half of w, so its top edge runs from
 * 12 to 12 with zero length. The shape assumes r is at most half of w and h.
 */
private fun rect(x: Float, y: Float, w: Float, h: Float, r: Float): String =
    "M${x + r} ${y}H${x + w - r}A$r $r 0 0 1 ${x + w} ${y + r}V${y + h - r}" +
        "A$r $r 0 0 1 ${x + w - r} ${y + h}H${x + r}A$r $r 0 0 1 $x ${y + h - r}" +
        "V${y + r}A$r $r 0 0 1 ${x + r} ${y}Z"
/**
 * Two half arcs, from the left point to the right point and back, because a single arc whose start
 * and end are the same point draws nothing.
 */
private fun circle(cx: Float, cy: Float, r: Float): String =
    "M${cx - r} ${cy}A$r $r 0 1 0 ${cx + r} ${cy}A$r $r 0 1 0 ${cx - r} ${cy}Z"

/** Rounded line icon built from [paths] at 24dp. */
private fun icon(strokeW: Float, vararg paths: String): ImageVector {
    // The viewport matches the 24dp size, so one path unit is one dp.
    val b = ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp,
        viewportWidth = 24f, viewportHeight = 24f)
    for (p in paths) {
        // Stroke only, with no fill and a black stroke, so a tint applied when drawing sets the
        // color.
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

/**
 * The app's line icons, 24dp, tinted where drawn. Plain placeholder shapes, one each.
 */
object CbIcons {
    val search = icon(2f, circle(11f, 11f, 7f))
    val calendarThin = icon(1.5f, rect(4f, 5f, 16f, 15f, 2.5f))
    val bell = icon(2f, rect(6f, 4f, 12f, 15f, 6f))
    val All = icon(2f, rect(4f, 4f, 16f, 16f, 4f))
    val pin = icon(2f, circle(12f, 10f, 6f))
    val PinBold = icon(2.6f, circle(12f, 10f, 6f))
    val Person = icon(2f, circle(12f, 9f, 5f))
    val Logout = icon(2f, rect(5f, 4f, 11f, 16f, 2f))
    val basketTab = icon(2f, rect(4f, 8f, 16f, 12f, 3f))
    val calendarTab = icon(2f, rect(4f, 5f, 16f, 15f, 3f))
    val BasketEmpty = icon(1.5f, rect(4f, 8f, 16f, 12f, 3f))
    /**
     * Raw path data of two crossing diagonal lines, not built by a helper.
     */
    val close = icon(2f, "M6 6L18 18M18 6L6 18")
    val gear = icon(2f, circle(12f, 12f, 8f))
    val lock = icon(2f, rect(5f, 10f, 14f, 10f, 2f))
    /**
     * Same geometry as bell, but a separate vector instance.
     */
    val bellCell = icon(2f, rect(6f, 4f, 12f, 15f, 6f))
}
