/*
 * Draws a looping loading animation in which a mascot turns into a ball, and wraps it in an
 * overlay that shows only after a delay. BounceSpinner runs one clock, t, fits the fixed 1145x1149
 * artwork into its canvas, and passes t to drawBounce. drawBounce takes shapes from Art and places
 * each one through the Spin tracks, using the at helper. Busy hosts the spinner, keeps it hidden
 * for 300 ms, fades and grows it in, and moves it toward the window's center.
 */
package app.dorvoro.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorvoro.ui.theme.brand
import kotlinx.coroutines.delay

/**
 * Loop length in milliseconds. It is both the duration and the end value, so t counts the elapsed
 * milliseconds within the loop.
 */
private const val LOOP_MS = 3200f

/**
 * The mascot's bounce, played on loop.
 */
@Composable
fun BounceSpinner(modifier: Modifier) {
    // Linear easing with Restart runs t from 0 to 3200 and then jumps back to 0, so drawBounce's
    // 1600 cut falls exactly halfway through each loop.
    val t by rememberInfiniteTransition(label = "bounce").animateFloat(
        initialValue = 0f,
        targetValue = LOOP_MS,
        animationSpec = infiniteRepeatable(
            tween(LOOP_MS.toInt(), easing = LinearEasing),
            RepeatMode.Restart,
        ),
        label = "t",
    )
    Canvas(modifier) {
        // Fit the 1145x1149 artwork into the canvas, centered.
        val s = minOf(size.width / 1145f, size.height / 1149f)
        val dx = (size.width - 1145f * s) / 2f
        val dy = (size.height - 1149f * s) / 2f
        // This translate changes the canvas transform directly and nothing undoes it
        // automatically, so the finally block reverses it even when drawing throws.
        drawContext.transform.translate(dx, dy)
        try {
            withTransform({ scale(s, s, Offset.Zero) }) { drawBounce(t) }
        } finally {
            drawContext.transform.translate(-dx, -dy)
        }
    }
}

@Composable
fun Busy(modifier: Modifier, size: Dp = 64.dp, scrimColor: Color = Color.Transparent) {
    var on by remember { mutableStateOf(false) }
    // Waits that end within 300 ms never show the spinner. The effect runs once each time Busy
    // enters composition.
    LaunchedEffect(Unit) { delay(300); on = true }
    val alpha by animateFloatAsState(
        if (on) 1f else 0f, tween(180), label = "busy",
    )
    // Measure where the spinner renders, then shift it toward the window's
    // center. The vertical shift is clamped so the spinner stays inside this box.
    var shift by remember { mutableStateOf(Offset.Zero) }
    val px = with(LocalDensity.current) { size.toPx() }
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .onGloballyPositioned { c ->
                val root = c.findRootCoordinates()
                val pos = c.positionInRoot()
                // Example: a box 400 px tall with a 128 px spinner gives band = 136, so dy is
                // clamped to ±136. A spinner taller than the box gives band 0.
                val band = ((c.size.height - px) / 2f).coerceAtLeast(0f)
                // The horizontal shift is not clamped, so the spinner can move past the box's
                // sides.
                val dx = root.size.width / 2f - (pos.x + c.size.width / 2f)
                val dy = (root.size.height / 2f - (pos.y + c.size.height / 2f)).coerceIn(-band, band)
                shift = Offset(dx, dy)
            }
            .graphicsLayer { this.alpha = alpha }
            .background(scrimColor),
    ) {
        BounceSpinner(
            Modifier.size(size).graphicsLayer {
                // State is read inside the layer block, so a change in shift or alpha updates only
                // this layer and does not recompose.
                translationX = shift.x; translationY = shift.y
                // Scale goes from 0.85 when hidden to 1.0 when fully shown.
                scaleX = alpha * .15f + .85f
                scaleY = scaleX
            },
        )
    }
}

/**
 * Wraps CubicBezierEasing, with (a, b) and (c, d) as its two control points.
 */
internal fun Ease(a: Float, b: Float, c: Float, d: Float) = CubicBezierEasing(a, b, c, d)

private inline fun DrawScope.at(track: Track, t: Float, block: DrawScope.() -> Unit) {
    val key = track.at(t)
    // A part scaled to zero on either axis would be invisible, so block, including any nested at
    // calls, is skipped.
    if (key.sx == 0f || key.sy == 0f) return
    withTransform({
        // The translate comes before the scale, so a point p lands at o + s·p: offsets are not
        // scaled, and nested tracks work inside their parent's space.
        translate(key.ox, key.oy)
        scale(key.sx, key.sy, Offset.Zero)
    }, block)
}

private fun DrawScope.drawBounce(t: Float) {
    at(Spin.bounce, t) {
        // Both halves sit inside the bounce track: the mascot parts draw first, then the ball and
        // its seams.
        if (t < 1600f) {
            drawPath(Art.body, brand)
            drawPath(Art.face, Art.light)
            at(Spin.earL, t) { drawPath(Art.earL, brand); drawPath(Art.earLFace, Art.light) }
            at(Spin.earR, t) { drawPath(Art.earR, brand); drawPath(Art.earRFace, Art.light) }
            at(Spin.antenna, t) { drawPath(Art.antenna, brand) }
            at(Spin.eyeL, t) { drawPath(Art.eyeL, brand) }
            at(Spin.eyeR, t) { drawPath(Art.eyeR, brand) }
        } else {
            drawPath(Art.ball, Art.ballFill)
            // The stroke is 63 artwork units wide. Its outer edge reaches 40 − 31.5 = 8.5, which
            // stays inside the canvas.
            drawPath(Art.ball, brand, style = Stroke(width = 63f))
            at(Spin.seamTop, t) { drawPath(Art.seamTop, brand) }
            at(Spin.seamBottom, t) { drawPath(Art.seamBottom, brand) }
        }
    }
}

/**
 * The mascot and ball on their 1145x1149 canvas: plain placeholder art, one simple solid shape per
 * part, in the brand colour on a light face and a ball fill.
 */
private object Art {
    val light = Color.White
    val ballFill = Color(0xFFE6FD38)

    /**
     * All coordinates are in artwork units on the 1145x1149 canvas and are scaled when drawn.
     */
    val body = round(200f, 300f, 745f, 800f, 220f)
    val face = round(300f, 450f, 545f, 480f, 160f)
    val earL = oval(130f, 240f, 180f, 180f)
    val earLFace = oval(175f, 285f, 90f, 90f)
    val earR = oval(835f, 240f, 180f, 180f)
    val earRFace = oval(880f, 285f, 90f, 90f)
    val antenna = round(550f, 100f, 45f, 210f, 22f)
    val eyeL = oval(385f, 595f, 110f, 110f)
    val eyeR = oval(650f, 595f, 110f, 110f)
    val ball = oval(40f, 40f, 1065f, 1069f)
    /**
     * Both seams have the same shape, so any difference in where they appear comes from their own
     * Spin tracks.
     */
    val seamTop = round(100f, 0f, 945f, 60f, 30f)
    val seamBottom = round(100f, 0f, 945f, 60f, 30f)

    /**
     * Builds an oval inscribed in the rectangle whose top-left is (x, y), with size w by h.
     */
    private fun oval(x: Float, y: Float, w: Float, h: Float) = Path().apply { addOval(Rect(x, y, x + w, y + h)) }

    /**
     * Builds the same kind of rectangle, with all four corners rounded by radius r.
     */
    private fun round(x: Float, y: Float, w: Float, h: Float, r: Float) =
        Path().apply { addRoundRect(RoundRect(x, y, x + w, y + h, CornerRadius(r))) }
}
