/*
 * Paints and decorates the cells of a court grid, one visual style per Look value. drawSplit
 * divides a slot's width among several CellModel parts and hands each one, in its own inset area,
 * to drawCell. drawCell either strokes a dashed outline or fills with fillOf and outlines with
 * borderOf, leaving sides open toward joined neighbours. CellGlyph picks the icon or text drawn
 * over a cell, and gridCellGraphicsLayer scales the whole cell about its pivot.
 */
package app.dorvoro.ui.courts

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorvoro.ui.ts
import app.dorvoro.ui.theme.CbIcons
import app.dorvoro.ui.theme.Cells

/** Horizontal gap between the parts of a split cell. */
private val SplitGap: Dp = 0.dp
/** Vertical inset of a painted cell box from its slot. */
private val CellInset: Dp = 0.dp

/**
 * The cell's press scale, applied inside a `graphicsLayer {}` block: a running [Settling]
 * supplies the scale, otherwise the resting value from [gridCellValue] is used. [pivotY] sets the
 * vertical transform origin (centre when null).
 */
private fun gridCellGraphicsLayer(settling: Settling?, pivotY: Float?, state: State<Float>, graphicsLayer: GraphicsLayerScope): Unit {
    // A Settling that exists but is no longer running falls back to the resting value, so a
    // finished press never leaves a stale scale behind.
    val scale = if (settling != null && settling.running) settling.scale() else gridCellValue(state)
    graphicsLayer.scaleX = scale
    graphicsLayer.scaleY = scale
    // TransformOrigin takes fractions of the layer size, so x is always centred and pivotY of 0f
    // scales from the top edge and 1f from the bottom.
    graphicsLayer.transformOrigin = TransformOrigin(0.5f, pivotY ?: 0.5f)
}

@Composable
private fun CellGlyph(model: CellModel, modifier: Modifier) {
    when (model.look) {
        // ALERT and DROP show an icon only when there is no text; HELD, AVAIL, OCC and LATER show
        // nothing at all when text is null.
        Look.ALERT -> if (model.text == null) Icon(CbIcons.bellCell, contentDescription = null, modifier = modifier.size(15.dp), tint = Color.White) else Text(model.text, maxLines = 1, style = ts(12f, 600, Color.White))

        Look.PEND -> CardGlyph(modifier.size(15.dp, 11.dp))

        Look.HELD -> model.text?.let { Text(it, maxLines = 1, style = ts(12f, 600, Color.White)) }
        Look.DROP -> if (model.text == null) Icon(CbIcons.close, contentDescription = null, modifier = modifier.size(11.dp), tint = Cells.drop) else Text(model.text, maxLines = 1, style = ts(11f, 600, Cells.drop, -0.02f))

        Look.AVAIL -> model.text?.let { Text(it, maxLines = 1, style = ts(9f, 500, Cells.price)) }
        Look.OCC -> model.text?.let { Text(it, maxLines = 1, style = ts(9f, 500, Cells.occText)) }
        Look.LATER -> model.text?.let { Text(it, maxLines = 1, style = ts(9f, 500, Cells.price)) }
        Look.DASH -> Unit // no glyph
    }
}

/** Fill brush per look; null = unpainted. */
private fun fillOf(look: Look): Brush? = when (look) {
    // This when is an expression over every Look, so a new Look value will not compile until it
    // gets a fill here. LATER and DASH return null because drawCell strokes them as dashed
    // outlines and returns before any fill.
    Look.ALERT -> Brush.horizontalGradient(Cells.alert)
    Look.PEND -> Brush.horizontalGradient(Cells.pend)
    Look.HELD -> Brush.horizontalGradient(Cells.held)
    Look.DROP -> SolidColor(Cells.dropTint)
    Look.AVAIL -> SolidColor(Color.White)
    Look.OCC -> SolidColor(Cells.occ)
    Look.LATER, Look.DASH -> null
}

/**
 * Only DROP and AVAIL are outlined; every other look relies on its fill alone.
 */
private fun borderOf(look: Look): Color? = when (look) {
    Look.DROP -> Cells.drop
    Look.AVAIL -> Cells.availBorder
    else -> null
}


/**
 * Draws one cell box, painted or dashed, inset vertically by [CellInset], with the given
 * top and bottom corner radii.
 */
private fun DrawScope.drawCell(cell: app.dorvoro.ui.courts.CellModel, topR: Float, bottomR: Float) {
    // The box is inset by the same amount at top and bottom, so it stays centred in its slot.
    val top = CellInset.toPx()
    val bottom = size.height - top
    val left = 0f
    val right = size.width
    val stroke = 1.dp.toPx()
    val path = Path().apply {
        addRoundRect(
            androidx.compose.ui.geometry.RoundRect(
                left = left,
                top = top,
                right = right,
                bottom = bottom,
                topLeftCornerRadius = CornerRadius(topR),
                topRightCornerRadius = CornerRadius(topR),
                bottomRightCornerRadius = CornerRadius(bottomR),
                bottomLeftCornerRadius = CornerRadius(bottomR)
            )
        )
    }
    // Dashed looks ignore topR, bottomR and the join flags and always use a 7dp radius. The
    // rectangle is pulled in by half a stroke so the line stays inside the bounds: with a 2px
    // stroke and a 40px width, it starts at x = 1 and is 38px wide.
    if (cell.look == Look.DASH || cell.look == Look.LATER) {
        val inset = stroke / 2f
        drawRoundRect(
            color = if (cell.look == Look.LATER) Cells.laterBorder else Cells.dashBorder,
            topLeft = Offset(inset, top + inset),
            size = Size(size.width - stroke, bottom - top - stroke),
            cornerRadius = CornerRadius(7.dp.toPx()),
            style = Stroke(stroke, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())))
        )
        return
    }
    // The fill is drawn before the border so the outline sits on top of it.
    fillOf(cell.look)?.let { drawPath(path, it) }
    borderOf(cell.look)?.let { color ->
        val half = stroke / 2f
        val l = left + half
        val t = top + half
        val r = right - half
        val b = bottom - half
        // A stroke is centred on its path, so the outline is moved in by half a stroke and the
        // radii shrink by the same amount, floored at zero. For example, topR 14px with a 2px
        // stroke gives rt 13px.
        val rt = (topR - half).coerceAtLeast(0f)
        val rb = (bottomR - half).coerceAtLeast(0f)
        // One stroke per cell; the horizontal side toward a joined neighbour is left
        // open so adjacent cells read as one drawn piece.
        val outline = Path().apply {
            // The outline runs clockwise from the top-left corner. With joinUp the top edge and
            // its arc are skipped, and the pen jumps straight to the top-right corner.
            if (cell.joinUp) moveTo(r, t) else {
                moveTo(l + rt, t)
                lineTo(r - rt, t)
                if (rt > 0f) arcTo(androidx.compose.ui.geometry.Rect(r - 2 * rt, t, r, t + 2 * rt), -90f, 90f, false)
            }
            lineTo(r, b - rb)
            // With joinDown the bottom edge and both bottom arcs are skipped, and the pen jumps to
            // the left side, which is then drawn upward.
            if (cell.joinDown) moveTo(l, b - rb) else {
                if (rb > 0f) arcTo(androidx.compose.ui.geometry.Rect(r - 2 * rb, b - 2 * rb, r, b), 0f, 90f, false)
                lineTo(l + rb, b)
                if (rb > 0f) arcTo(androidx.compose.ui.geometry.Rect(l, b - 2 * rb, l + 2 * rb, b), 90f, 90f, false)
            }
            lineTo(l, t + rt)
            // The top-left arc is added only when the top edge was drawn, so it closes onto the
            // start point at l + rt.
            if (!cell.joinUp && rt > 0f) arcTo(androidx.compose.ui.geometry.Rect(l, t, l + 2 * rt, t + 2 * rt), 180f, 90f, false)
        }
        drawPath(outline, color, style = Stroke(stroke))
    }
}

/**
 * Split cell: the parts sit side by side, [SplitGap] apart, each with corners of at most 7dp
 * except toward a joined neighbour.
 */
private fun DrawScope.drawSplit(parts: List<CellModel>, pitch: Float) {
    val gap = SplitGap.toPx()
    // The gaps are taken out first and the rest is shared equally; a 100px slot with three parts
    // and no gap gives parts about 33.3px wide.
    val partW = (size.width - gap * (parts.size - 1)) / parts.size
    // Capping the radius at half the part width keeps the two arcs of one edge from overlapping. A
    // 10px part at density 3 gets a 5px cap instead of 21px.
    val cap = 7.dp.toPx().coerceAtMost(partW / 2f)
    parts.forEachIndexed { i, part ->
        if (part.look == Look.DASH) return@forEachIndexed // a DASH part keeps its index so the other parts stay under their columns
        val x = i * (partW + gap)
        // The inset narrows the DrawScope to this part, so size.width inside drawCell is partW and
        // x is its left edge.
        inset(x, 0f, size.width - x - partW, 0f) {
            val topR = if (part.joinUp) 0f else cap
            val bottomR = if (part.joinDown) 0f else cap
            drawCell(part, topR, bottomR)
            // The bridge is drawn after the cell, within the same part area, so it paints over the
            // cell's open bottom side.
            if (part.joinDown) drawBridge(part.look, pitch, pitch, up = false)
        }
    }
}
