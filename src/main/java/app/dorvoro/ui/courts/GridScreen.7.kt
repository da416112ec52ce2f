/*
 * Paints the cells of a grid with Compose drawing calls. drawShape turns a shape's row span into
 * pixel bounds using the row pitch, then draws the rounded fill, the inset border and finally the
 * glyph, so the glyph sits on top. drawGlyph picks text or an icon from the cell's look and
 * centres it on a point. CellInset is the one shared value, used to trim every shape's top and
 * bottom.
 */
package app.dorvoro.ui.courts

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorvoro.ui.theme.Cells
import app.dorvoro.ui.ts

/**
 * Trimmed from both ends of a shape so that vertically adjacent shapes leave a gap between them.
 */
private val CellInset: Dp = 2.dp

/** The cell at [col] / [row], but only when it is active and has no parts of its own. */
private fun blockCell(rows: List<RowModel>, col: Int, row: Int): CellModel? =
    rows.getOrNull(row)?.cells?.getOrNull(col)?.takeIf { it.look.act && it.parts.isEmpty() }

/** Paints one vertical shape of a cell: rounded fill, inset 1dp border and optional glyph. */
private fun DrawScope.drawShape(cell: CellModel, s: Shape, pitch: Float, glyphs: Glyphs) {
    val inset = CellInset.toPx()
    // With pitch 40px, inset 5px and zero offsets, a shape spanning rows 2 to 4 gives top 85 and
    // bottom 155, so its height is 70.
    val top = s.top * pitch + inset + s.dyTop
    val bot = s.bot * pitch - inset + s.dyBot
    val h = bot - top
    // Shapes under half a pixel are skipped, including spans where the insets cross over and make
    // the height negative.
    if (h < 0.5f) return
    // Capping the radius at half the height keeps opposite corners from overlapping. A rt or rb
    // factor of 0 makes that end square.
    val r = 7.dp.toPx().coerceAtMost(h / 2)
    val rt = CornerRadius(s.rt * r)
    val rb = CornerRadius(s.rb * r)
    fillOf(cell.look)?.let { brush ->
        val path = Path().apply { addRoundRect(RoundRect(0f, top, size.width, bot, rt, rt, rb, rb)) }
        drawPath(path, brush)
    }
    borderOf(cell.look)?.let { color ->
        val stroke = 1.dp.toPx()
        // The stroke is centred on the path, so inset it by half its width.
        val half = stroke / 2
        // Reducing the radius by half the stroke keeps the border's curve inside the fill's curve.
        // The radius is clamped at zero.
        val brt = CornerRadius((s.rt * r - half).coerceAtLeast(0f))
        val brb = CornerRadius((s.rb * r - half).coerceAtLeast(0f))
        val path = Path().apply {
            addRoundRect(RoundRect(half, top + half, size.width - half, bot - half, brt, brt, brb, brb))
        }
        drawPath(path, color, style = Stroke(stroke))
    }
    if (s.glyph) {
        // The glyph is centred in the shape's first row, measured from the untrimmed row edge, not
        // in the middle of the whole shape.
        drawGlyph(cell, Offset(size.width / 2, s.top * pitch + pitch / 2), glyphs)
    }
}

/** Draws the cell's text, or its look's icon, centred on [at]. */
private fun DrawScope.drawGlyph(cell: CellModel, at: Offset, g: Glyphs) {
    fun text(p: Offset, s: String, style: TextStyle) {
        // Measured as a single line, then shifted by half its size so that its centre lands on p.
        val result = g.text.measure(s, style, maxLines = 1)
        drawText(
            result,
            topLeft = Offset(p.x - result.size.width / 2f, p.y - result.size.height / 2f)
        )
    }

    fun icon(p: Offset, painter: Painter, side: Dp, tint: Color) {
        val px = side.toPx()
        // A painter draws from the origin, so translating first centres its square on p.
        translate(p.x - px / 2, p.y - px / 2) {
            with(painter) { draw(Size(px, px), colorFilter = ColorFilter.tint(tint)) }
        }
    }

    when (cell.look) {
        Look.ALERT -> {
            val label = cell.text
            // ALERT and DROP fall back to an icon when there is no text. HELD, AVAIL, OCC and
            // LATER draw nothing without text.
            if (label != null) text(at, label, ts(12f, 600, Color.White))
            else icon(at, g.bell, 15.dp, Color.White)
        }
        Look.PEND -> {
            val card = Size(15.dp.toPx(), 11.dp.toPx())
            // PEND ignores the text and always draws the card shape, centred.
            translate(at.x - card.width / 2, at.y - card.height / 2) {
                drawPath(cardPath(card), Color.White)
            }
        }
        Look.HELD -> {
            val label = cell.text
            if (label != null) text(at, label, ts(12f, 600, Color.White))
        }
        Look.DROP -> {
            val label = cell.text
            if (label != null) text(at, label, ts(11f, 600, Cells.drop, -0.02f))
            else icon(at, g.close, 11.dp, Cells.drop)
        }
        Look.AVAIL -> {
            val label = cell.text
            if (label != null) text(at, label, ts(9f, 500, Cells.price))
        }
        Look.OCC -> {
            val label = cell.text
            if (label != null) text(at, label, ts(9f, 500, Cells.occText))
        }
        Look.LATER -> {
            val label = cell.text
            if (label != null) text(at, label, ts(9f, 500, Cells.price))
        }
        Look.DASH -> Unit
    }
}
