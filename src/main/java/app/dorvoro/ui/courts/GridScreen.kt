/*
 * Builds the courts screen from CourtsUiState and sends user actions to CourtsViewModel. A
 * horizontal drag on the header steps through a wheel of "All" plus the saved venues and calls
 * vm.select. A horizontal drag on the body moves a WeekSwipe offset; settle then either returns it
 * to rest or slides it one step and afterwards calls vm.showWeek. When state.week changes, a
 * LaunchedEffect resets the offset and anchor, so the week change has to come after the slide.
 * Pull-to-refresh calls vm.refresh and draws a BounceSpinner whose position, fade and scale follow
 * the pull fraction.
 */
package app.dorvoro.ui.courts

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.dorvoro.domain.Venue
import app.dorvoro.ui.BounceSpinner
import app.dorvoro.ui.GearButton
import app.dorvoro.ui.GlassHeader
import app.dorvoro.ui.HeaderTitle
import app.dorvoro.ui.ts
import app.dorvoro.ui.ToastState
import app.dorvoro.ui.theme.CbIcons
import app.dorvoro.ui.theme.Ink
import kotlinx.coroutines.launch

/**
 * The courts screen: a venue header that swipes through venues, the week grid and a foot caption.
 * Pull down to refresh.
 */
@Composable
fun GridScreen(state: CourtsUiState, vm: CourtsViewModel, toast: ToastState,
               onBloom: () -> Unit, onGear: () -> Unit, onAddVenue: () -> Unit) {
    // Index 0 is always null for "All", and the list is rebuilt only when state.wheel changes. For
    // example, saved venues [A, B] give [null, A, B].
    val wheel: List<Venue?> = remember(state.wheel) { listOf(null) + state.wheel } // null = "All"
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Spacer(Modifier.height(4.dp))
        // Header: swipe to cycle venues; tapping the venue name calls onBloom
        val icon = if (state.isAll()) CbIcons.All else CbIcons.PinBold
        // Keying on wheel and state.venue restarts the gesture when either changes, so onDragEnd
        // never uses a stale list or selection.
        GlassHeader(icon, Modifier.pointerInput(wheel, state.venue) {
            // d sums the horizontal drag in pixels and is reset on each new drag.
            var d = 0f
            detectHorizontalDragGestures(onDragStart = { d = 0f },
                onHorizontalDrag = { _, dx -> d += dx },
                onDragEnd = {
                    if (kotlin.math.abs(d) > 40 && wheel.size > 1) {
                        // A venue missing from the wheel gives -1, which is raised to 0, so the
                        // drag moves as if starting from "All". A null venue matches the null
                        // entry at index 0.
                        val idx = wheel.indexOfFirst { it?.id == state.venue?.id }
                            .coerceAtLeast(0)
                        // A left drag (d < 0) moves forward and a right drag moves back, wrapping
                        // at both ends. With [null, A, B] and B at index 2, a left drag gives
                        // (2+1)%3 = 0, which is "All". A right drag from "All" gives (0-1+3)%3 =
                        // 2, which is B.
                        val next = wheel[if (d < 0) (idx + 1) % wheel.size else (idx - 1 + wheel.size) % wheel.size]
                        vm.select(next?.id)
                    }
                })
        }, onBloom, { GearButton(onGear) }) {
            // The header shows the venue name, or "All venues" when no venue is selected.
            val title = state.venue?.name ?: "All venues"
            HeaderTitle(title, Modifier.weight(1f)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onBloom,
                ))
        }

        when {
            // Empty state: no saved venues
            state.savedLoaded && state.savedIds.isEmpty() && state.isAll() -> NoVenues(onAddVenue)

            else -> {
                // Created once with the first week. Later weeks reach it only through the
                // LaunchedEffect below.
                val swipe = remember { WeekSwipe(state.week) }
                // Runs after each week change and snaps the offset to swipe.shift for the new
                // week, so the slide finished by settle is replaced by the new week's rest
                // position.
                LaunchedEffect(state.week) { swipe.offset.snapTo(swipe.shift(state.week)); swipe.anchor = state.week }
                val scope = rememberCoroutineScope()
                // The drag handler outlives week changes, so read live values through
                // rememberUpdatedState instead of capturing the initial ones.
                val wk by rememberUpdatedState(state.week)
                // lastWeek is the highest week index, and weeks run from 0 to last.
                val last by rememberUpdatedState(state.lastWeek)
                // Forward (dir > 0) needs wk < last, and backward needs wk > 0. At wk == last,
                // only a backward move is allowed.
                fun canMove(dir: Int) = if (dir > 0) wk < last else wk > 0
                // dir 0 eases the offset back to 0. Otherwise it slides the offset a full step
                // off-screen and only then calls showWeek, so the new week appears after the slide
                // ends.
                fun settle(dir: Int) = scope.launch {
                    if (dir == 0) swipe.offset.animateTo(0f, tween(280, easing = SwipeEase))
                    else { swipe.offset.animateTo(-dir * swipe.step, tween(280, easing = SwipeEase)); vm.showWeek(wk + dir) }
                }
                // Keyed only on swipe, which never changes, so this handler lives through week
                // changes.
                Column(Modifier.fillMaxWidth().weight(1f)
                    .pointerInput(swipe) {
                        val velocityTracker = VelocityTracker()
                        // target is the drag's logical offset. It starts at the current offset so
                        // that grabbing the card mid-settle continues from where it is.
                        var target = 0f
                        // onDragStart stops any running settle animation before the new drag
                        // writes to the offset.
                        detectHorizontalDragGestures(
                            onDragStart = { velocityTracker.resetTracking(); target = swipe.offset.value
                                              scope.launch { swipe.offset.stop() } },
                            onHorizontalDrag = { ch, dx ->
                                velocityTracker.addPosition(ch.uptimeMillis, ch.position)
                                target += dx
                                val dir = if (target < 0) 1 else -1
                                val shown = if (canMove(dir)) target.coerceIn(-swipe.step, swipe.step) else target / 4
                                scope.launch { swipe.offset.snapTo(shown) }
                            },
                            onDragEnd = {
                                val vel = velocityTracker.calculateVelocity().x / 1000f // px/ms
                                val toward = if (target < 0) 1 else -1
                                val dir = when {
                                    // A zero step, or no week in the drag direction (which
                                    // includes the rubber-band case, where the drag moves a
                                    // quarter of the finger, e.g. 200px shows 50px), always
                                    // returns the card to rest.
                                    !(swipe.step > 0 && canMove(toward)) -> 0
                                    // Passing a third of a step commits. With a 300px step, a
                                    // target of -120 passes 100 and moves forward.
                                    kotlin.math.abs(target) > swipe.step / 3 -> toward
                                    // A short fling still commits if it exceeds 0.5 px/ms (500
                                    // px/s) in the drag's direction. A target of -80 at -0.7 px/ms
                                    // moves forward, but at +0.7 it returns to rest.
                                    kotlin.math.abs(vel) > 0.5f && (vel < 0) == (target < 0) -> toward
                                    else -> 0
                                }
                                settle(dir)
                            },
                            onDragCancel = { settle(0) },
                        )
                    }) {
                    Spacer(Modifier.height(10.dp))
                    WeekHead(state, swipe, vm::selectDate)
                    Spacer(Modifier.height(10.dp))
                    val cardShape = RoundedCornerShape(14.dp)
                    // Scroll state is hoisted out of the card.
                    val scrollState = rememberScrollState()
                    // A single refreshing flag drives both the box's refreshing state and the
                    // spinner's full visibility.
                    val refreshing by vm.refreshing.collectAsState()
                    val pullState = rememberPullToRefreshState()
                    // Pinned at 1 while refreshing, otherwise the pull fraction clamped to 0..1.
                    // At 0.5 the spinner sits 8dp down, at half alpha and 0.8 scale.
                    val pullT = if (refreshing) 1f else pullState.distanceFraction.coerceIn(0f, 1f)
                    PullToRefreshBox(
                        isRefreshing = refreshing,
                        onRefresh = vm::refresh,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        state = pullState,
                        indicator = {
                            if (pullT > 0f) BounceSpinner(
                                Modifier.align(Alignment.TopCenter).zIndex(1f).size(48.dp)
                                    .graphicsLayer {
                                        translationY = 16.dp.toPx() * pullT
                                        alpha = pullT
                                        // scaleY follows scaleX, so the spinner grows evenly from
                                        // 0.6 to 1.
                                        scaleX = 0.6f + 0.4f * pullT; scaleY = scaleX
                                    })
                        },
                    ) {
                        // The grid sits in a white clipped card.
                        Box(
                            Modifier.padding(horizontal = 16.dp).fillMaxSize()
                                .clip(cardShape)
                                .background(Color.White),
                        ) { GridCard(state, swipe, scrollState, vm, toast) }
                    }
                    // The caption appears only in "All" mode.
                    val sub = if (state.isAll()) "All venues · tap a slot to open its venue on that day." else ""
                    Text(sub, Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp), style = ts(12f, 500, Ink.label2), textAlign = TextAlign.Center, maxLines = 1)
                    // Bottom space past the navigation bar inset.
                    Spacer(Modifier.navigationBarsPadding().height(84.dp))
                }
            }
        }
    }
}

// Motion constants
private const val Pressed = 0.90f
private const val ReleaseMs = 340f
private const val RollMs = 110f
private const val SquashMs = 80f
private const val Squash = 0.86f
/**
 * Used by settle for both the snap-back and the slide, each with a 280ms tween.
 */
private val SwipeEase = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)
private val Grown = 0.97f
internal val Shoot = CubicBezierEasing(0.25f, 0.9f, 0.3f, 1f)
/**
 * A second control y of 2 pushes the curve above 1 before it settles, giving an overshoot.
 */
internal val Spring = CubicBezierEasing(0.3f, 2f, 0.45f, 1f)

// Grid metrics
private val SplitGap = 2.dp
private val CellInset = 5.dp
private val RowPitch = 38.dp
private val MaxRowPitch = 46.dp
/**
 * 54dp + 5dp = 59dp from the left edge.
 */
private val cellsLeft = 54.dp + 5.dp   // left edge of the cells: a 54dp column plus 5dp
