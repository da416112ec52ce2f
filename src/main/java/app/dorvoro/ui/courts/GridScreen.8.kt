/*
 * Draws one row of an hour-grid day view: a time label, a colored bar and a band of court cells.
 * The band can stack several horizontally offset strips, ghost rows first and the live row last,
 * each placed by the caller's x lambda. The whole band is transformed by a caller-supplied layer
 * block and clipped only at its left and right edges. The caller owns all animation state: fade, x
 * and cells are read inside graphics layers, and bounce and press are queried per cell index. Only
 * the live strip gets settle, press and tap handling.
 */
package app.dorvoro.ui.courts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorvoro.domain.Times
import app.dorvoro.ui.ts

// ── Hour-grid day view ───────────────────────────────────────────────────────

/** One court cell's visual model in a [RowModel]. */
internal data class CellModel(
    val label: String,
    val labelColor: Color,
    val fill: Color?,
    val pressAccent: Color?,
    val showChevron: Boolean,
    val drawBorder: Boolean,
    val onTap: (() -> Unit)?,
)

/**
 * One time slot of the grid: minute feeds the gutter label through Times.toHhMm, bar colors the
 * slot's marker, and cells holds one model per court in column order.
 */
private data class RowModel(
    val minute: Int,
    val bar: Color,
    val cells: List<CellModel>,
)

/**
 * Each ghost pairs a column offset with a row model, and a null model leaves that offset empty.
 * The pitch value sets the row's height and is also passed to every cell.
 */
@Composable
private fun GridRow(
    row: RowModel,
    week: Int,
    pitch: Dp,
    ghosts: List<Pair<Int, RowModel?>>,
    x: (Int) -> Float,
    fade: () -> Float,
    cells: GraphicsLayerScope.() -> Unit,
    bounce: (Int) -> Settling?,
    press: (Int) -> Float,
    onPress: (Int, Boolean) -> Unit,
    onTap: (Int, CellModel) -> Unit,
) {
    Row(Modifier.fillMaxWidth().height(pitch), verticalAlignment = Alignment.CenterVertically) {
        // Time label gutter.
        Box(Modifier.width(54.dp), contentAlignment = Alignment.Center) {
            // The gutter has a fixed width of 54dp, so bars and cell bands line up across rows
            // whatever the label text is.
            Text(
                Times.toHhMm(row.minute),
                textAlign = TextAlign.Center,
                style = ts(13f, 400, letterSpacing = -0.02f, lineHeight = 16f),
            )
        }
        // The row's colored bar, faded by [fade].
        Box(
            modifier = Modifier
                .size(5.dp, 26.dp)
                .graphicsLayer { alpha = fade() }
                .clip(RoundedCornerShape(3.dp))
                .background(row.bar),
        )
        // The row's cell band, transformed as a whole by [cells].
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .graphicsLayer(cells)
                .clipSides(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Places a strip horizontally by its offset in columns.
            fun strip(colsAgo: Int): Modifier =
                Modifier.fillMaxWidth().graphicsLayer { translationX = x(colsAgo) }

            // Ghost strips first, then the live row (colsAgo 0) on top.
            val strips: List<Pair<Int, RowModel?>> = ghosts + (0 to row)
            // Strips are composed in list order, so the live row, which is appended last, draws
            // over every ghost.
            strips.forEach { (colsAgo, stripRow) ->
                if (stripRow != null) {
                    // The key is the sum of week and colsAgo. For week 5, the live strip is keyed
                    // 5 and a ghost one column back is keyed 6.
                    key(week + colsAgo) {
                        Row(
                            modifier = strip(colsAgo),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each cell takes weight 1f, so the courts split the strip's width
                            // equally after the 5dp gaps.
                            stripRow.cells.forEachIndexed { i, cell ->
                                // Only the live row settles, reacts to presses and takes taps.
                                val live = colsAgo == 0
                                GridCell(
                                    cell = cell,
                                    pitch = pitch,
                                    settle = if (live) bounce(i) else null,
                                    press = if (live) press(i) else null,
                                    onPress = remember(live, onPress, i) {
                                        { pressed: Boolean -> if (live) onPress(i, pressed) }
                                    },
                                    onTap = if (live) {
                                        // A live cell is tappable only when its own onTap is set,
                                        // but a tap calls the row-level onTap with the cell's
                                        // index and model. The lambda is remembered on onTap, i
                                        // and cell.
                                        cell.onTap?.let { remember(onTap, i, cell) { { onTap(i, cell) } } }
                                    } else {
                                        null
                                    },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Clips the left and right edges only, so content may overflow vertically.
private fun Modifier.clipSides() = drawWithContent {
    // The clip runs from one row height above the band to one row height below it. A 40dp row
    // keeps content from -40 to 80 vertically, so overflow up to a full row survives.
    clipRect(top = -size.height, bottom = size.height * 2f) {
        this@drawWithContent.drawContent()
    }
}
