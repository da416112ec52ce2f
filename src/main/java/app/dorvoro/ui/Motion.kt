package app.dorvoro.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import kotlin.math.max
import kotlin.math.roundToInt

/** The settling curve for menu rows. */
val EaseMenu = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1.0f)

/** CSS's `ease` curve, used for opacity-only transitions. */
val CssEase = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1.0f)


/** The sheet's slide-in curve. */
private val EaseSheet = CubicBezierEasing(0.32f, 0.72f, 0.0f, 1.0f)

/** Exit curve for a sheet closed without a fling: starts slow and speeds up. */
private val EaseSheetOut = CubicBezierEasing(0.4f, 0.0f, 0.8f, 0.4f)

/** Exit curve after a fling: starts fast and keeps its momentum. */
private val EaseFling = CubicBezierEasing(0.2f, 0.6f, 0.35f, 1.0f)

/** A steep-start curve that overshoots slightly before settling. */
internal val EaseSettle = CubicBezierEasing(0.25f, 1.3f, 0.5f, 1.0f)

/**
 * Keeps a clock in milliseconds for the presence of a menu: while [visible]
 * it rises one unit per millisecond up to [spanMs]; on dismissal it runs back
 * to zero, taking [backMs] for the full span. Every turn resumes from
 * wherever the clock is. Returns null once hidden and back at zero.
 */
@Composable
fun presence(visible: Boolean, spanMs: Int, backMs: Int): Float? {
    val clock = remember { Animatable(0f) }

    LaunchedEffect(visible) {
        if (visible) {
            // The duration is the time left to the span, so the rate stays one unit per
            // millisecond from wherever the clock stands. A clock at 200 with a span of 500 gets
            // 300 ms. The floor of 1 keeps a tween from getting a zero length.
            clock.animateTo(spanMs.toFloat(), tween((spanMs - clock.value).roundToInt().coerceAtLeast(1), 0, LinearEasing))
        } else {
            // The full span takes backMs, so a partial span takes its share. With backMs 300, a
            // span of 500 and a clock at 250, the return takes 150 ms. spanMs must be above zero
            // here.
            clock.animateTo(0f, tween((backMs * clock.value / spanMs).roundToInt().coerceAtLeast(1), 0, LinearEasing))
        }
    }

    // While visible, zero is returned as 0 rather than null. Null only follows a completed return.
    return if (visible || clock.value > 0f) clock.value else null
}

/** Runs from 0 to 1 across [durMs] once the clock passes [delayMs]. */
fun phase(clock: Float, delayMs: Float, durMs: Float, easing: Easing = LinearEasing): Float =
    easing.transform(((clock - delayMs) / durMs).coerceIn(0f, 1f))

/**
 * Staggers a menu's row in off the panel clock: [index] is the row's place in
 * the stack, [fromDp] how far below rest it starts. Applied as a graphics-layer
 * transform.
 */
fun Modifier.rise(
    clock: Float,
    index: Int,
    fromDp: Float,
    /** Milliseconds the row's fade takes when it doesn't follow the slide. */
    fadeMs: Float = 260f,
    /** Fades the row's alpha with its own slide instead of the shared
     *  fade that starts at clock zero. */
    fadeWithSlide: Boolean = false,
): Modifier = graphicsLayer {
    // Each row starts 50 ms after the one above it, capped at row 8. The last slide begins at 400
    // ms and ends at 860 ms, which matches the default span of openingClock.
    val delayMs = index.coerceAtMost(8) * 50f
    val progress = phase(clock, delayMs, 460f, EaseMenu)
    translationY = (1f - progress) * fromDp.dp.toPx()
    alpha =
        if (fadeWithSlide) progress
        else phase(clock, 0f, fadeMs, CssEase)
}

/** The intro's own clock: it plays once, when first composed. */
@Composable
fun openingClock(spanMs: Int = 860): Float {
    val clock = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // The Unit key and the remembered Animatable mean that recomposition never restarts the
        // intro.
        clock.animateTo(spanMs.toFloat(), tween(spanMs, 0, LinearEasing))
    }
    return clock.value
}

/**
 * A bottom sheet wired to the [Roll]: it measures its own height through
 * [modifier], stays mounted through its slide-out, lets leftover downward
 * scroll of its content drag the sheet, and drags or flings it with the
 * finger. [onDismiss] is called when a release asks to close; the sheet
 * leaves once the caller sets [visible] to false.
 *
 * A release fling shortens the exit: its duration comes from the distance
 * left and the fling's speed.
 */
@Composable
fun BoxScope.RollSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    scrimAlpha: Float,
    modifier: Modifier,
    sheet: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scope = rememberCoroutineScope()
    val roll = remember { Roll(scope) }
    // This starts from visible, so a sheet first composed hidden is never mounted.
    val alive = remember { mutableStateOf(visible) }

    val density = LocalDensity.current.density
    // The connection is remembered once, so it reads this to reach the latest onDismiss.
    val dismiss by rememberUpdatedState(onDismiss)

    LaunchedEffect(visible) {
        // This is set before waiting for a height. Otherwise the early return below would skip the
        // Column, no size would arrive, and the wait would never end.
        if (visible) alive.value = true
        // Waits for a measured height, so the slide runs against the real size.
        val sheetHeight = snapshotFlow { roll.h }.first { it > 0f }
        if (visible) {
            // A drag already underway hands off to its release; the sheet
            // continues from the finger instead of entering again.
            if (!roll.dragging) roll.to(0f, 460, EaseSheet)
        } else {
            // A pending release fling sets the exit's duration; without one
            // the exit takes a fixed time.
            val fling = roll.fling
            // The fling is cleared so that a later close doesn't reuse it.
            roll.fling = 0f
            roll.dragging = false
            // The duration is the distance left divided by the fling. With a height of 800, 200
            // shown and a fling of 2, the exit takes 300 ms, inside the 160–380 clamp.
            val durMs = if (fling > 0f)
                ((sheetHeight - roll.shown) / fling).roundToInt().coerceIn(160, 380)
            else 340
            val curve = if (fling > 0f) EaseFling else EaseSheetOut
            // Once off-screen, unmount and go back to the resting layout.
            roll.to(sheetHeight, durMs, curve) {
                alive.value = false
                // NaN sends the next layout back to its one-height-down starting place.
                roll.y = Float.NaN
            }
        }
    }

    // Stays mounted until the slide-out has finished.
    if (!visible && !alive.value) return

    // Scroll the content can't use at its top drags the sheet down; scrolling
    // back up while dragging moves the sheet first.
    val connection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
                when {
                    // Only finger scrolling moves the sheet. Scroll produced by a fling is left to
                    // the content.
                    source != NestedScrollSource.UserInput -> Offset.Zero
                    available.y >= 0f -> Offset.Zero
                    !roll.dragging || roll.shown <= 0f -> Offset.Zero
                    else -> {
                        // The sheet can rise only as far as it is shown. With 40 shown and -100
                        // available, the sheet takes -40 and the content gets -60.
                        val dy = max(available.y, -roll.shown)
                        roll.drag(dy, density)
                        Offset(0f, dy)
                    }
                }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset =
                when {
                    source != NestedScrollSource.UserInput -> Offset.Zero
                    available.y <= 0f -> Offset.Zero
                    else -> {
                        if (!roll.dragging) roll.grab()
                        roll.drag(available.y, density)
                        // All leftover downward scroll goes to the sheet, so no parent receives
                        // it.
                        Offset(0f, available.y)
                    }
                }

            override suspend fun onPreFling(available: Velocity): Velocity {
                if (!roll.dragging) return Velocity.Zero
                roll.release(available.y, density) { dismiss() }
                // Returning the whole velocity keeps the content from flinging as the sheet is
                // released.
                return available
            }
        }
    }

    // The scrim follows the sheet's own position, fading as it slides out.
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = if (roll.h > 0f) (1f - roll.shown / roll.h).coerceIn(0f, 1f) else 0f },
    ) {
        Scrim(scrimAlpha, onDismiss)
    }

    Column(
        modifier
            .onSizeChanged { roll.h = it.height.toFloat() }
            .graphicsLayer {
                // Without a position yet, the sheet sits one full height down.
                translationY = if (roll.y.isNaN()) size.height else roll.y
            }
            .draggable(
                state = rememberDraggableState { roll.drag(it, density) },
                orientation = Orientation.Vertical,
                onDragStarted = { roll.grab() },
                onDragStopped = { velocity -> roll.release(velocity, density, onDismiss) },
            )
            .nestedScroll(connection)
            .then(sheet),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
