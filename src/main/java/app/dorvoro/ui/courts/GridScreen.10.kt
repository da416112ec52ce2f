/*
 * Renders one grid cell as a box that paints its background behind centered content: a glyph,
 * nothing, or a row of split parts. Press state from one interaction source goes upward through
 * onPress. A non-null pressPivot shrinks the cell through a short scale animation, which the
 * graphics layer applies together with settling.
 */
package app.dorvoro.ui.courts

import androidx.compose.animation.core.Ease
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun GridCell(
    model: CellModel,
    pitch: Dp,
    settling: Settling,
    pressPivot: Float?,
    onPress: (Boolean) -> Unit,
    onTap: (() -> Unit)?,
    modifier: Modifier,
) {
    // One interaction source serves the whole-cell click and every part's click, so pressing any
    // part counts as pressing the cell.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val reportPress by rememberUpdatedState(onPress)
    // rememberUpdatedState lets the effect call the latest onPress without restarting; the effect
    // reruns only when pressed flips.
    LaunchedEffect(pressed) { reportPress(pressed) }
    // Reports false when the cell leaves composition, so a press held during removal is not left
    // reported as active.
    DisposableEffect(Unit) { onDispose { reportPress(false) } }
    // Scale animates to 0.9 while pressPivot is non-null and back to 1 over 120 ms.
    val pressScale by animateFloatAsState(
        targetValue = if (pressPivot != null) 0.9f else 1f,
        animationSpec = tween(120, delayMillis = 0, easing = Ease),
        label = "press",
    )
    // An act cell without parts draws no body and shows no glyph.
    val act = model.look.act && model.parts.isEmpty()
    Box(
        modifier = modifier
            .fillMaxHeight()
            .graphicsLayer { applyGraphicsLayer(settling, pressPivot, pressScale, this) }
            .then(onTap?.let { tap ->
                Modifier.clickable(interactionSource = interaction, indication = null, onClick = tap)
            } ?: Modifier)
            .drawBehind {
                // Split cells draw their parts using pitch in pixels; a plain cell draws its body
                // with 7 dp for both size arguments; an act cell without parts paints nothing.
                when {
                    model.parts.isNotEmpty() -> drawSplit(model.parts, pitch.toPx())
                    !act -> drawCell(model, 7.dp.toPx(), 7.dp.toPx())
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        when {
            model.parts.isEmpty() && !act -> CellGlyph(model, Modifier)
            model.parts.isEmpty() -> Unit
            else -> Row(
                modifier = Modifier.matchParentSize(),
                horizontalArrangement = Arrangement.spacedBy(SplitGap),
            ) {
                // Each part takes an equal weighted share of the width, separated by SplitGap, and
                // is clickable only if it has its own onTap.
                model.parts.forEach { part ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .then(part.onTap?.let { tap ->
                                Modifier.clickable(interactionSource = interaction, indication = null, onClick = tap)
                            } ?: Modifier),
                        contentAlignment = Alignment.Center,
                    ) { CellGlyph(part, Modifier) }
                }
            }
        }
    }
}
