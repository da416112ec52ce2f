/*
 * Draws a grid of cell blocks over composable content and works out the grid's column geometry.
 * drawGridContent gets the column count from the first row, draws the neighbouring weeks at their
 * swipe offsets, then draws the current week with its settle and press scaling, all clipped to the
 * right of the left area. While seenAmount is below 1, reveal progress fades the blocks and scales
 * them about the visible band's centre, either as one layer or row by row through rowLayer.
 * blockAt and updateHeld track touch state: the joined run under a cell, and which cells are held
 * down.
 */
package app.dorvoro.ui.courts

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.innerShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import app.dorvoro.ui.theme.Ink
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Left edge of the cell area, used as the left end of the span whose midpoint is the horizontal
 * pivot of the reveal scale.
 */
private val cellsLeft = 54.dp
/**
 * Doubled before it is passed to the settle's shapes.
 */
private val CellInset = 5.dp

/** Draws the grid's blocks over the content: the neighbouring weeks and the current one. */
private fun ContentDrawScope.drawGridContent(
    rows: List<RowModel>,
    pitch: Dp,
    scroll: ScrollState,
    viewportH: Float,
    seenAmount: () -> Float,
    weeks: List<Pair<Int, List<RowModel>>>,
    swipe: WeekSwipe,
    uiState: CourtsUiState,
    glyphs: Glyphs,
    settling: Settling?,
    pressed: MutableState<Block?>,
    pressScale: State<Float>,
) {
    // Content is drawn first so the blocks land on top of it.
    drawContent()
    // With no rows there is no column count, so only the content is drawn.
    val cells = rows.firstOrNull()?.cells ?: return
    val cols = columns(size.width.roundToInt(), cells.size)
    val pitchPx = pitch.toPx()

    // Neighbouring weeks at their slide offsets, then the current week with its settle and press
    fun blocks() {
        // The clip at cols.left keeps sliding weeks out of the area left of the columns.
        clipRect(left = cols.left) {
            for ((week, weekRows) in weeks) {
                // Neighbouring weeks are drawn with no settle or press, at full scale.
                translate(left = swipe.x(uiState.week, week)) {
                    drawBlocks(weekRows, cols, pitchPx, null, null, 1f, glyphs)
                }
            }
            // The current week is drawn last, so it lies over its neighbours.
            translate(left = swipe.x(uiState.week, 0)) {
                drawBlocks(rows, cols, pitchPx, settling, pressed.value, pressScale.value, glyphs)
            }
        }
    }

    val seen = seenAmount()
    if (seen <= 0f) return
    // The visible band in content coordinates, running from the scroll offset down by viewportH.
    val band = Rect(0f, scroll.value.toFloat(), size.width, scroll.value + viewportH)
    if (seen >= 1f) {
        blocks()
    } else {
        // Partly revealed: faded as one layer and scaled about the visible band's centre
        drawContext.canvas.saveLayer(band, Paint().apply { alpha = seen })
        // Maps seen 0..1 onto a scale of 0.97..1; for example, seen 0.5 gives 0.985.
        val s = seen * (1f - 0.97f) + 0.97f
        val cx = (cellsLeft.toPx() + size.width) / 2
        val cy = band.center.y
        scale(s, s, Offset(cx, cy)) {
            blocks()
        }
        drawContext.canvas.restore()
    }
}

/**
 * The same offset that drawGridContent gets from swipe.x for a week.
 */
private fun weekX(swipe: WeekSwipe, uiState: CourtsUiState, week: Int): Float = swipe.x(uiState.week, week)

/** A row's reveal: faded and scaled about the visible band's centre until fully seen. */
private fun GraphicsLayerScope.rowLayer(
    pitch: Dp,
    scroll: ScrollState,
    viewportH: Float,
    row: Int,
    seenAmount: () -> Float,
) {
    val seen = seenAmount()
    if (seen < 1f) {
        alpha = seen
        scaleX = seen * (1f - 0.97f) + 0.97f
        scaleY = scaleX
        val pitchPx = pitch.toPx()
        // The origin's y is a fraction of the row's height, pointing at the band centre. With
        // scroll 0, viewportH 800, row 2 and pitch 100, it is (400 - 200) / 100 = 2, which is two
        // row heights below the row's top.
        transformOrigin = TransformOrigin(0.5f, (scroll.value + viewportH / 2 - row * pitchPx) / pitchPx)
    }
}

/** Keeps a held cell in the list only while it is down and not disabled. */
private fun updateHeld(
    held: SnapshotStateList<Pair<Int, Int>>,
    row: Int,
    disabled: Boolean,
    col: Int,
    down: Boolean,
) {
    // Removing first keeps the list free of duplicates, and a release or a disabled cell leaves
    // the cell out.
    held.remove(row to col)
    if (down && !disabled) {
        held.add(row to col)
    }
}

/** The block containing the cell, its rows followed along the joins. */
private fun blockAt(rows: List<RowModel>, row: Int, col: Int): Block {
    // Out-of-range rows or columns give null, which ends the walks below.
    fun cell(c: Int, r: Int): CellModel? = rows.getOrNull(r)?.cells?.getOrNull(c)

    var top = row
    // Walks up while the cell joins the one above, stopping at row 0.
    while (cell(col, top)?.joinUp == true && top > 0) top--
    var bottom = row
    while (cell(col, bottom)?.joinDown == true && bottom < rows.lastIndex) bottom++
    return Block(col, top..bottom)
}

private fun DrawScope.drawRowLines(n: Int, h: Float) {
    val inset = 8.dp.toPx()
    val lineSize = Size(size.width - 2 * inset, 1.dp.toPx())
    // Draws n - 1 separators at multiples of h, with none at the top or bottom edge.
    for (i in 1 until n) {
        drawRect(Ink.SepSoft, Offset(inset, i * h), lineSize)
    }
}

/**
 * Four inner shadows, from above, below and both sides, make the shape look sunk in.
 */
private fun Modifier.recessed(shape: RoundedCornerShape): Modifier =
    innerShadow(shape, Shadow(radius = 11.dp, color = Color(0x38000000), spread = (-3).dp, offset = DpOffset(0.dp, 5.dp)))
        .innerShadow(shape, Shadow(radius = 9.dp, color = Color(0x21000000), spread = (-3).dp, offset = DpOffset(0.dp, (-4).dp)))
        .innerShadow(shape, Shadow(radius = 11.dp, color = Color(0x29000000), spread = (-8).dp, offset = DpOffset(8.dp, 0.dp)))
        .innerShadow(shape, Shadow(radius = 11.dp, color = Color(0x29000000), spread = (-8).dp, offset = DpOffset((-8).dp, 0.dp)))

/** Column positions and widths; the rounding remainder is spread one pixel at a time from the left. */
private fun Density.columns(width: Int, n: Int): Columns {
    val left = 54.dp.roundToPx() + 5.dp.roundToPx()
    val margin = 6.dp.roundToPx()
    val gap = 5.dp.roundToPx()
    // The width left for cells after the left area, a margin on each side and n - 1 gaps.
    val avail = width - left - margin * 2 - (n - 1) * gap
    val each = avail.toFloat() / n
    // The rounding remainder; its sign moves one pixel per column from the left. With avail 103
    // and n 4, each rounds to 26 and rest is -1, so the first column gets 25 and the others 26.
    var rest = avail - each.roundToInt() * n
    var at = margin + left
    val x = FloatArray(n)
    val w = FloatArray(n)
    for (i in 0 until n) {
        val s = rest.sign
        rest -= s
        val colW = each.roundToInt() + s
        x[i] = at.toFloat()
        w[i] = colW.toFloat()
        at += colW + gap
    }
    // left excludes the margin, so the clip edge sits before the first column.
    return Columns(left.toFloat(), x, w)
}

private fun DrawScope.drawBlocks(
    rows: List<RowModel>,
    cols: Columns,
    pitch: Float,
    settling: Settling?,
    press: Block?,
    pressK: Float,
    glyphs: Glyphs,
) {
    fun cell(col: Int, row: Int): CellModel? = rows.getOrNull(row)?.cells?.getOrNull(col)

    for (col in cols.x.indices) {
        var row = 0
        while (row < rows.size) {
            val model = cell(col, row)
            if (model == null) {
                row++
                continue
            }
            // Extend the run down through joined cells
            var end = row
            // A run grows while a cell joins downward and the next cell exists; null cells are
            // skipped as gaps.
            while (cell(col, end)?.joinDown == true && cell(col, end + 1) != null) end++
            val range = row..end
            row = end + 1

            // A settle applies only while running, and only to its exact column and run.
            val settle = settling?.takeIf { it.col == col && it.run == range && it.running }
            // A press hits the run when its rows overlap the run's rows.
            val hit = press != null && press.col == col && press.rows.first <= range.last &&
                range.first <= press.rows.last
            // A bounce uses its own scale. Any other settle is capped at the press scale when
            // pressed, unless it is growing above 1.
            val scale = when {
                settle == null -> if (hit) pressK else 1f
                settle.kind == Settle.BOUNCE -> settle.scale()
                else -> settle.scale().let { s -> if (s > 1f || !hit) s else min(s, pressK) }
            }

            inset(
                left = cols.x[col],
                top = 0f,
                right = size.width - cols.x[col] - cols.w[col],
                bottom = 0f,
            ) {
                // The settling cell's previous face, drawn underneath in its own row
                val prior = settle?.prior
                if (settle != null && prior != null) {
                    // Confines drawing to the settle's row band, so the previous face sits in that
                    // row under the run.
                    inset(0f, settle.row * pitch, 0f, size.height - (settle.row + 1) * pitch) {
                        drawCell(prior, 7.dp.toPx(), 7.dp.toPx())
                        drawGlyph(prior, center, glyphs)
                    }
                }
                // Without a settle, a single shape covers the run from its first row to just past
                // its last.
                val shapes = settle?.shapes(2 * CellInset.toPx())
                    ?: listOf(Shape(range.first.toFloat(), range.last + 1f))
                // Pivot at the column's middle and the run's vertical centre; for rows 2..3 with
                // pitch 100, y is 300.
                val pivot = Offset(size.width / 2, (range.first + range.last + 1) / 2f * pitch)
                scale(scale, scale, pivot) {
                    for (shape in shapes) {
                        drawShape(model, shape, pitch, glyphs)
                    }
                }
            }
        }
    }
}
