/*
 * Draws a floating bottom bar with one slot per Tab entry, and a violet ball that hops to the
 * centre of the active tab's slot while a notch in the bar's top edge follows it. TabBar turns the
 * active tab's ordinal into a target x. A LaunchedEffect then drives a Ball's snapshot state frame
 * by frame through Ball.hop. The notch path, the ball's offset and its squash scale all read that
 * same state, so they move together. Each TabItem draws its icon, its label and a count badge that
 * pops when its count rises.
 */
package app.dorvoro.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.dorvoro.R
import app.dorvoro.ui.theme.CbIcons
import app.dorvoro.ui.theme.Ink
import app.dorvoro.ui.theme.violet
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Easing shared by both keyframe legs of the badge pop, so each leg starts fast and eases into its
 * end value.
 */
private val BadgeEase = CubicBezierEasing(0.3f, 0.7f, 0.4f, 1f)

/**
 * The caller owns the active tab and both counts, and onTab only reports a tap, so the ball moves
 * only once a new active is passed in.
 */
@Composable
fun TabBar(
    active: Tab,
    basketCount: Int,
    bookingsCount: Int,
    onTab: (Tab) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth().height(60.dp)) {
            // Pixel width of the bar, split into equal thirds that match the three Tab entries the
            // badge when below covers.
            val w = constraints.maxWidth.toFloat()
            val third = w / 3f
            // Centre of the active slot; e.g. on a 300px bar, ordinal 2 gives 2 * 100 + 50 =
            // 250px.
            val target = active.ordinal * third + third / 2f

            // Kept across recompositions so a new hop can start from wherever the last one left
            // the ball.
            val ball = remember { Ball() }
            val density = LocalDensity.current
            // Keyed on target and width, so a tab change or a resize restarts the effect and
            // cancels any hop in flight.
            LaunchedEffect(target, w) {
                // On the first run, or after a width change, the ball is placed at once instead of
                // hopping from a position measured on the old width.
                if (ball.x.isNaN() || ball.w != w) {
                    ball.w = w
                    ball.rest(target)
                    return@LaunchedEffect
                }
                // Starts from the current position and lift, which may be mid-air if a hop was
                // cancelled, so the new arc begins where the ball is drawn.
                val fromX = ball.x
                val prevLift = ball.lift
                // Distance in slots; e.g. first to third tab is 2, giving a 26dp hop over 300 +
                // 260 = 560ms, while a neighbour is 1, giving 18dp over 430ms.
                val dist = abs(target - fromX) / third
                // With almost no distance there is nothing to animate, and the ball stays put.
                if (dist < 0.01f) return@LaunchedEffect
                // Hop height grows with the distance travelled
                val hopPx = with(density) { (10.dp + 8.dp * dist).toPx() }
                val dipPx = with(density) { 2.dp.toPx() }
                // Progress runs linearly from 0 to 1, and hop supplies every curve.
                Animatable(0f).animateTo(
                    targetValue = 1f,
                    animationSpec = tween(300 + (130 * dist).toInt(), easing = LinearEasing),
                ) {
                    ball.hop(value, fromX, target, prevLift, hopPx, dipPx)
                }
            }

            // Before the effect's first run the ball has no x, so the notch and the ball are drawn
            // at the target.
            val notchX = if (ball.x.isNaN()) target else ball.x
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .dropShadow(RoundedCornerShape(30.dp), Shadow(
                        radius = 24.dp,
                        color = Color(0x1F463CAA),
                        offset = DpOffset(0.dp, 8.dp),
                    ))
                    .drawBehind {
                        // The notch is 26dp half-width and 13dp deep at rest, shrinking by the
                        // ball's width and depth shares as it rises.
                        val path = notched(
                            size.width, size.height, notchX,
                            26.dp.toPx() * ball.width,
                            13.dp.toPx() * ball.depth,
                        )
                        // The same path is filled with a top-to-bottom gradient, then stroked with
                        // a 1dp white edge.
                        drawPath(
                            path,
                            brush = Brush.verticalGradient(
                                0.00f to Color.White.copy(alpha = 0.92f),
                                0.45f to Color(0xFFF7F6FF).copy(alpha = 0.80f),
                                1.00f to Color(0xFFEEF0FF).copy(alpha = 0.84f),
                            ),
                        )
                        drawPath(
                            path, Color.White.copy(alpha = 0.95f),
                            style = Stroke(width = 1.dp.toPx()),
                        )
                    },
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                    verticalAlignment = Alignment.Top,
                ) {
                    Tab.entries.forEach { tab ->
                        TabItem(
                            tab = tab,
                            on = tab == active,
                            badge = when (tab) {
                                Tab.BASKET -> basketCount
                                Tab.BOOKINGS -> bookingsCount
                                Tab.GRID -> 0
                            },
                            modifier = Modifier.weight(1f),
                            onClick = { onTab(tab) },
                        )
                    }
                }
            }

            Box(
                modifier = Modifier
                    .offset {
                        // Shifts left by half the ball's 11dp size, so its centre sits on notchX.
                        val px = notchX - 5.5f.dp.toPx()
                        // At rest the ball's top sits 3dp above the bar, so it rests in the notch;
                        // lift moves it up, and a negative lift during the dip lowers it.
                        IntOffset(px.toInt(), ((-3).dp.toPx() - ball.lift).toInt())
                    }
                    .graphicsLayer {
                        scaleX = ball.sx
                        scaleY = ball.sy
                        // Scaling about the bottom centre keeps the ball's base in place while it
                        // squashes and stretches.
                        transformOrigin = TransformOrigin(0.5f, 1f)
                    }
                    .size(11.dp)
                    .clip(CircleShape)
                    .background(violet),
            )
        }
    }
}

@Composable
private fun TabItem(
    tab: Tab,
    on: Boolean,
    badge: Int,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val tint = if (on) violet else Ink.tab

    // The whole slot takes taps, with no ripple shown.
    Box(modifier = modifier.fillMaxHeight().clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = onClick,
    ), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                when (tab) {
                    Tab.BASKET -> Icon(CbIcons.basketTab, null, Modifier.size(24.dp), tint = tint)
                    Tab.BOOKINGS -> Icon(CbIcons.calendarTab, null, Modifier.size(24.dp), tint = tint)
                    // This icon is drawn at 30dp inside the 24dp box and is tinted through a
                    // ColorFilter.
                    Tab.GRID -> Image(
                        painter = painterResource(R.drawable.bot_tab),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        colorFilter = ColorFilter.tint(tint),
                    )
                }
            }
            Spacer(Modifier.height(3.dp))
            Text(tab.label, maxLines = 1, style = ts(11f, if (on) 700 else 500, tint))
        }

        // pop scales the badge; seen holds the last count so the effect can compare the old count
        // with the new one.
        val pop = remember { Animatable(1f) }
        val seen = remember { mutableIntStateOf(badge) }
        // Pop the badge only when the count goes up
        LaunchedEffect(badge) {
            // seen starts at the first count, so the first composition never pops; e.g. going from
            // 2 to 3 pops, while 3 to 1 only updates seen.
            val up = badge > seen.intValue
            seen.intValue = badge
            // The keyframes rise from 1 to 1.45 by 160ms and return to the target 1 at 400ms.
            if (up) pop.animateTo(
                1f,
                keyframes {
                    durationMillis = 400
                    1f at 0 using BadgeEase
                    1.45f at 160 using BadgeEase
                },
            )
        }
        // Shown only for positive counts, 14dp right of the slot's top centre. The 2dp white
        // border sits outside 2dp of padding, ringing the red pill, and the 18dp minimum keeps a
        // single digit round.
        if (badge > 0) Box(
            Modifier
                .align(Alignment.TopCenter)
                .offset(x = 5.dp + 9.dp, y = 4.dp)
                .graphicsLayer { scaleX = pop.value; scaleY = pop.value }
                .heightIn(min = 18.dp).widthIn(min = 18.dp)
                .border(2.dp, Color.White, RoundedCornerShape(11.dp))
                .padding(2.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(Ink.danger)
                .padding(horizontal = 5.dp),
            contentAlignment = Alignment.Center,
        ) { Text(badge.toString(), style = ts(11f, 700, Color.White, 0f, 14f)) }
    }
}

// Pill outline whose top edge dips into a curved notch of the given depth around cx
private fun notched(w: Float, h: Float, cx: Float, half: Float, depth: Float): Path = Path().apply {
    // The end caps are half circles, so their radius is half the height.
    val radius = h / 2f
    moveTo(radius, 0f)
    lineTo(cx - half, 0f)
    // Each side of the notch is one cubic that leaves the edge flat and flattens out again at the
    // bottom, depth below the top at cx.
    cubicTo(cx - half * 0.45f, 0f, cx - half * 0.55f, depth, cx, depth)
    cubicTo(cx + half * 0.55f, depth, cx + half * 0.45f, 0f, cx + half, 0f)
    lineTo(w - radius, 0f)
    // Right cap: sweeps 180 degrees from the top (-90) round to the bottom.
    arcTo(Rect(Offset(w - h, 0f), Size(h, h)), -90f, 180f, false)
    lineTo(radius, h)
    // Left cap: sweeps from the bottom (90) round to the top, back to the starting point.
    arcTo(Rect(Offset(0f, 0f), Size(h, h)), 90f, 180f, false)
    close()
}

/**
 * The ball riding the bar, as snapshot state: [x] is its centre (NaN until its first [rest]), [w]
 * the bar width it was placed against, [lift] its height above the bar in pixels, [width] and
 * [depth] the notch's share of its full size under it, and [sx]/[sy] its squash and stretch.
 */
private class Ball {
    /**
     * NaN marks a ball that has not been placed yet; TabBar checks it before any hop.
     */
    var x by mutableFloatStateOf(Float.NaN)
    /**
     * Kept so that TabBar can detect a resize and place the ball again.
     */
    var w by mutableFloatStateOf(0f)
    var lift by mutableFloatStateOf(0f)
    var width by mutableFloatStateOf(1f)
    var depth by mutableFloatStateOf(1f)
    var sx by mutableFloatStateOf(1f)
    var sy by mutableFloatStateOf(1f)

    /** Sits the ball in a full notch at [at]. */
    fun rest(at: Float) {
        x = at; lift = 0f; width = 1f; depth = 1f; sx = 1f; sy = 1f
    }

    /**
     * One frame of a hop at progress [p] (0 to 1) from [fromX] to [toX]: an arc [hopPx] high that
     * starts from [prevLift] and dips [dipPx] into the bar as it lands. The notch flattens while
     * the ball is up; the ball stretches in the air and squashes in the dip.
     */
    fun hop(p: Float, fromX: Float, toX: Float, prevLift: Float, hopPx: Float, dipPx: Float) {
        // Smoothstep: slow at both ends, with p = 0.5 landing exactly halfway.
        x = fromX + (toX - fromX) * p * p * (3f - 2f * p)
        // A half-sine pulse over the last fifth: 0 at p = 0.8, 1 at p = 0.9 and 0 again at p = 1.
        val dip = if (p > .8f) sin((p - .8f) / .2f * PI.toFloat()) else 0f
        // The old lift fades linearly while a parabola peaks at hopPx when p = 0.5, since 4 * 0.5
        // * 0.5 = 1; the dip is subtracted near the end.
        lift = prevLift * (1f - p) + hopPx * 4f * p * (1f - p) - dipPx * dip
        // Share of the full hop height, clamped so that sinking below rest counts as ground and
        // the notch returns to full size.
        val air = (lift / hopPx).coerceIn(0f, 1f)
        width = 1f - .5f * air
        depth = 1f - air
        // At the peak, with air 1 and no dip, sx = 0.9 and sy = 1.15; at full dip the ball gains
        // 0.2 of width and loses 0.2 of height on top of the air term.
        sx = 1f - .1f * air + .2f * dip
        sy = 1f + .15f * air - .2f * dip
    }
}
