/*
 * Builds the grid card's content: a row pitch stretched to the card height, divider lines that
 * move with the scroll position, a recessed bed, and a scrolling column of rows. Cell painting
 * goes through drawGridContent in the column's drawWithContent step, which shares pitch, scroll
 * and cap with each row's graphics layer so rows and cells line up. Each row gets small remembered
 * lambdas for swipe fraction, fade-in, layer offset, bounce, block offset, toggling and tapping,
 * and GridRow calls them per column. While loading, taps do nothing and a Busy spinner covers the
 * card.
 */
package app.dorvoro.ui.courts

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorvoro.ui.Busy

/** The fixed target row pitch, also the floor of the stretched pitch. */
private val RowPitch = 51.dp

/** Ceiling on the stretched row pitch. */
private val MaxRowPitch = 76.dp

private fun blockOf(state: MutableState<Block?>) = state.value

/** How far the rows have faded in; always 0 while [flicker] is set. */
internal fun seen(
    flicker: Boolean,
    seen: Animatable<Float, AnimationVector1D>,
): Float = if (flicker) 0f else seen.value

/** Content of the grid card's BoxWithConstraints: row lines, the recessed bed, the rows and the busy spinner. */
@Composable
private fun gridCardContent(
    rows: List<RowModel>?,
    scroll: ScrollState,
    shape: RoundedCornerShape,
    frozen: Boolean,
    wake: Animatable<Float, AnimationVector1D>,
    prev: List<RowModel>?,
    swipe: WeekSwipe,
    ui: CourtsUiState,
    glyphs: Glyphs,
    settling: Settling?,
    entrance: State<Float>,
    loading: Boolean,
    coverBlock: MutableState<Block?>,
    slips: Map<Int, RowModel>?,
    advance: Map<Int, RowModel>?,
    block: Block?,
    toggles: SnapshotStateList<Any>,
    taps: TapLog,
    box: BoxWithConstraintsScope,
) {
    // Card height limit in pixels, handed to both the cell drawing and every row's layer.
    val cap = box.constraints.maxHeight.toFloat()
    val wm = LocalDensity.current
    // Stretch the rows down the card between RowPitch and MaxRowPitch, snapped to whole pixels.
    val pitch: Dp = with(wm) {
        // With 600dp of height, 10 rows give 60dp, which is kept; 4 rows give 150dp, clamped to
        // 76dp; 20 rows give 30dp, raised to 51dp, so the column scrolls. Null or empty rows skip
        // the division and use RowPitch.
        val target = if (rows.isNullOrEmpty()) {
            RowPitch
        } else {
            (box.maxHeight / rows.size).coerceIn(RowPitch, MaxRowPitch)
        }
        // Rows and lines are all placed at multiples of this one pixel-exact value, so the lines
        // cannot drift against the rows further down the grid.
        target.roundToPx().toDp()
    }
    // scroll.value is read inside the lambda, at draw time, so scrolling only redraws the lines
    // and does not rebuild this lambda.
    val draw: DrawScope.() -> Unit = remember(rows, scroll, pitch) {
        {
            if (rows != null) {
                // Shift the lines with the scroll position, then restore the transform.
                val off = -scroll.value.toFloat()
                drawContext.transform.translate(0f, off)
                try {
                    drawRowLines(rows.size, pitch.toPx())
                } finally {
                    // The finally block undoes the shift even if drawRowLines throws, so later
                    // drawing in this scope is not left offset.
                    drawContext.transform.translate(-0f, -off)
                }
            }
        }
    }
    // Divider lines behind the cells.
    Box(with(box) { Modifier.matchParentSize() }.drawBehind(draw))
    // Later siblings draw over earlier ones, so the bed sits above the lines and below the rows.
    Box(with(box) { Modifier.matchParentSize() }.recessed(shape))
    if (rows != null) {
        // The lambda is rebuilt only when one of these keys changes; the ContentDrawScope is
        // passed as the last argument so drawGridContent can paint over the column.
        val drawCells: ContentDrawScope.() -> Unit = remember(
            rows, pitch, frozen, wake, scroll, cap, prev, swipe, ui, glyphs, settling, entrance,
        ) {
            {
                drawGridContent(
                    rows, pitch, scroll, cap, frozen, wake, prev, swipe, ui, glyphs, settling,
                    coverBlock, entrance, this,
                )
            }
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .drawWithContent(drawCells),
        ) {
            rows.forEachIndexed { index, model ->
                val week = ui.week
                // -1 pairs with the slips row and 1 with the advance row at the same minute;
                // either is null when its map is null or has no entry for that minute.
                val pairs = listOf(
                    -1 to slips?.get(model.minute),
                    1 to advance?.get(model.minute),
                )
                val swipeAt: (Int) -> Float = remember(swipe, ui) {
                    { col -> swipeFraction(swipe, ui, col) }
                }
                val seenNow: () -> Float = remember(frozen, wake) {
                    { seen(frozen, wake) }
                }
                // Keyed on index, so each row works out its own offset from pitch, scroll and cap.
                val layer: GraphicsLayerScope.() -> Unit = remember(frozen, wake, pitch, scroll, cap, index) {
                    { rowOffsetLayer(pitch, scroll, cap, index, frozen, wake, this) }
                }
                // Only the cell currently settling with a bounce gets its Settling.
                val bounce: (Int) -> Settling? = remember(settling, index) {
                    { col ->
                        if (settling != null && settling.col == col && settling.row == index &&
                            settling.kind == Settle.BOUNCE
                        ) {
                            // Only a BOUNCE settle at exactly this row and column is returned.
                            settling
                        } else {
                            null
                        }
                    }
                }
                // Offset of this row from the block's centre, for cells inside the block.
                val offset: (Int) -> Float? = remember(block, index) {
                    { col ->
                        block
                            ?.takeIf { it.col == col && index in it.rows }
                            ?.let { it.centre - index }
                    }
                }
                // loading is a key so the toggle handler always sees the current loading flag.
                val toggle: (Int, Boolean) -> Unit = remember(toggles, index, loading) {
                    { col, on -> onCellToggle(toggles, index, loading, col, on) }
                }
                // While loading, a tap is neither logged nor forwarded.
                val tap: (Int, CellModel) -> Unit = remember(loading, taps, rows, index) {
                    { col, cell ->
                        if (!loading) {
                            // The tap is logged before the cell's own handler runs, and cells
                            // whose onTap is null are still logged.
                            taps.tapped(rows, index, col, cell)
                            cell.onTap?.invoke()
                        }
                    }
                }
                GridRow(model, week, pitch, pairs, swipeAt, seenNow, layer, bounce, offset, toggle, tap)
            }
        }
    }
    // The spinner is composed last, so it is drawn over the whole grid.
    if (loading) {
        Busy(Modifier.fillMaxSize())
    }
}
