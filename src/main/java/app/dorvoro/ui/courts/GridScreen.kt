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
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import app.dorvoro.domain.IsoDates
import app.dorvoro.ui.theme.brand
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Ease
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.rememberTextMeasurer
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import app.dorvoro.ui.Busy
import androidx.compose.ui.draw.innerShadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import app.dorvoro.ui.theme.Cells
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.key
import app.dorvoro.domain.Times
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.PathOperation
import app.dorvoro.ui.theme.brand
import app.dorvoro.data.WeekGrid
import app.dorvoro.domain.Alert
import app.dorvoro.domain.Basket
import app.dorvoro.domain.Money
import app.dorvoro.ui.shortLine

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
/**
 * 54dp + 5dp = 59dp from the left edge.
 */
private val cellsLeft = 54.dp + 5.dp   // left edge of the cells: a 54dp column plus 5dp

/*
 * The courts week header: a row of days above the swipeable grid. One swipe object is shared by
 * the header and the grid, so both move together. WeekHead also feeds that object its step width,
 * and a tap on a header day goes to vm.selectDate.
 */

// Clip the content horizontally to its own bounds; vertical overflow stays visible.
private fun Modifier.clipSides(): Modifier = drawWithContent {
    // The clip rectangle reaches one full height above and below the content. For a 40px-tall
    // header, only x is limited to 0..width, while y runs from -40 to 80, so anything drawn
    // outside vertically is not cut.
    clipRect(left = 0f, top = -size.height, right = size.width, bottom = size.height * 2) { this@drawWithContent.drawContent() }
}

/**
 * Lays the previous, current and next week rows on top of each other inside a box that is clipped
 * only at the sides.
 */
@Composable
private fun WeekHead(state: CourtsUiState, swipe: WeekSwipe, onDay: (String) -> Unit) {
    val density = LocalDensity.current
    Box(
        Modifier.fillMaxWidth()
            .padding(start = 16.dp + cellsLeft, top = 4.dp, end = 16.dp, bottom = 6.dp)
            .clipSides()
            .onSizeChanged { swipe.step = it.width - with(density) { (12.dp - 5.dp).toPx() } },
    ) {
        // Previous, current and next week stacked; each is shifted by the swipe offset.
        for ((side, ds) in listOf(-1 to state.prev, 0 to state, 1 to state.next)) {
            if (ds != null) {
                // Each row's horizontal shift comes from swipe.x for its side (-1, 0, 1) relative
                // to the current week. A null prev or next is simply not drawn.
                Days(ds, Modifier.graphicsLayer { translationX = swipe.x(state.week, side) },
                    if (side == 0) onDay else null)
            }
        }
    }
}

/*
 * Draws the courts grid's header row of dates, one equal-width column per entry in the state's
 * date list, each showing weekday, day of month and month. Days before today, or not on sale, are
 * drawn in the dimmer label colour. Only on-sale days react to taps, and only when a callback is
 * given. A small brand-coloured dot marks the selected venue's next on-sale date.
 */

@Composable
private fun Days(state: CourtsUiState, modifier: Modifier, onDay: ((String) -> Unit)?) {
    // With no venue selected, next stays null, so no column gets the dot.
    val next = state.venue?.let { state.nextOnSale(it.id) }
    Row(modifier.fillMaxWidth().padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Bottom) {
        state.dates.forEach { d ->
            val future = d >= state.today
            // A past day is never treated as on sale, even if state.onSale would accept it.
            val onSale = future && state.onSale(d)
            val color = if (onSale) Ink.label else Ink.label3
            Column(Modifier.weight(1f)
                // Dot below the venue's next on-sale date
                .then(if (d == next) Modifier.drawBehind {
                    // The dot's centre sits 4.5dp below the column's bottom edge and its radius is
                    // 2.5dp, so it spans from 2dp to 7dp below the text.
                    drawCircle(brand, 2.5.dp.toPx(), Offset(size.width / 2, size.height + 4.5f.dp.toPx()))
                } else Modifier)
                .then(if (onSale && onDay != null) Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() }, indication = null
                ) { onDay(d) } else Modifier),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text(IsoDates.weekdayShort(d).uppercase(), maxLines = 1,
                    style = ts(8.5f, 600, color, spacing = 0.02f, lineHeight = 10f))
                Spacer(Modifier.height(1.dp))
                Text("${IsoDates.dayOfMonth(d)}", maxLines = 1,
                    style = ts(12f, 600, color, spacing = -0.02f, lineHeight = 13f))
                Text(IsoDates.monthShort(d), maxLines = 1,
                    style = ts(8.5f, 500, color, spacing = 0.02f, lineHeight = 10f))
            }
        }
    }
}

/*
 * Builds the courts grid card from the UI state, with rows for the current week and for both
 * neighbouring weeks. While a new week loads, rows() gives null, and gHeld keeps the last loaded
 * grid on screen. The TapLog's settle result drives a clock inside a LaunchedEffect. The newest
 * entry in the in-flight list picks the held block through blockAt, which sets the press scale.
 * All of this goes to gridCardContent.
 */

@Composable
private fun GridCard(
    state: CourtsUiState,
    swipe: WeekSwipe,
    scroll: ScrollState,
    vm: CourtsViewModel,
    toast: ToastState,
) {
    // Recomputed only when state changes; null means the week is still loading.
    val g = remember(state) { rows(state, vm, toast) }
    // Hold the last good grid across the week-loading dip (g == null) rather
    // than flashing a spinner; staleWeek marks that the held grid belongs to
    // a different week than the one being loaded.
    val gHeld = remember { arrayOf(state.week to g) }
    // The pair is replaced only by a real grid. Example: week A is shown and the user moves to
    // week B, so g is null, shownRows is still A's rows, and staleWeek is true because A differs from B.
    if (g != null) gHeld[0] = state.week to g
    val isLoading = g == null
    val shownRows = g ?: gHeld[0].second
    val staleWeek = isLoading && gHeld[0].first != state.week
    // Neighbour rows indexed by minute, not by position: the two fetches
    // need not line up row for row.
    val prevByMinute = remember(state.prev) {
        // If two rows share a minute, associateBy keeps the later one.
        state.prev?.let { rows(it, vm, toast) }?.associateBy { it.minute }
    }
    val nextByMinute = remember(state.next) {
        state.next?.let { rows(it, vm, toast) }?.associateBy { it.minute }
    }
    // Keyed to the venue so a venue change starts with a fresh log.
    val log = remember(state.venue?.id) { TapLog() }
    // Run the settling clock up to its span, then finish the settle even if
    // the effect is cancelled.
    val settling = remember(shownRows) { log.settle(shownRows, state.week) }
    LaunchedEffect(settling) {
        settling ?: return@LaunchedEffect
        try {
            // The duration in milliseconds equals the target, so the clock's value tracks elapsed
            // time. With a span of 400, the clock reads about 200 after 200 ms.
            settling.clock.animateTo(settling.span,
                tween(settling.span.toInt(), easing = LinearEasing))
        } finally {
            // NonCancellable lets snapClock complete when a new settling value or leaving
            // composition cancels the effect.
            withContext(NonCancellable) { settling.snapClock() }
        }
    }
    // In-flight hold. Keyed to week+venue so a scope change starts clean —
    // a stale grab must not carry over.
    val inflight = remember(state.week, state.venue?.id) { mutableStateListOf<Pair<Int, Int>>() }
    // Only the newest (c, m) entry counts; an empty list gives no held block.
    val inflightKey = inflight.lastOrNull()
    val inflightBlock = remember(shownRows, inflightKey) {
        inflightKey?.let { (c, m) -> shownRows?.let { blockAt(it, c, m) } }
    }
    // Press feedback: the held block shrinks to 0.9×.
    val heldScale = if (inflightBlock != null) Pressed else 1f
    val pressScale = animateFloatAsState(heldScale,
        tween(120, easing = Ease),
        label = "press")
    // Last block that was held; kept after the hold ends.
    val pressedBlock = remember { mutableStateOf<Block?>(null) }
    // The value only moves to a new non-null block, so after release it still names the block
    // scaling back to 1.
    if (inflightBlock != null && inflightBlock != pressedBlock.value) pressedBlock.value = inflightBlock
    // Neighbour rows aligned to this week's rows by minute:
    // -1 = previous week, 1 = next week.
    val layers = remember(shownRows, prevByMinute, nextByMinute) {
        // Each list has one slot per current row, with null where the neighbour lacks that minute.
        // Example: current minutes [480, 540] and a previous week holding only 540 give [null,
        // row540].
        shownRows?.let { current ->
            listOf(
                -1 to current.map { prevByMinute?.get(it.minute) },
                1 to current.map { nextByMinute?.get(it.minute) },
            )
        } ?: emptyList()
    }
    val glyphs = Glyphs(
        rememberTextMeasurer(),
        rememberVectorPainter(CbIcons.bellCell),
        rememberVectorPainter(CbIcons.close),
    )
    val shape = RoundedCornerShape(14.dp)
    // Fade the card in once the first grid has loaded.
    val shown = remember { Animatable(if (isLoading) 0f else 1f) }
    LaunchedEffect(isLoading) {
        // Loading again never lowers shown, so later week loads do not fade the card out.
        if (!isLoading) shown.animateTo(1f, tween(280, easing = SwipeEase))
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        gridCardContent(
            rows = shownRows,
            scroll = scroll,
            shape = shape,
            frozen = staleWeek,
            shown = shown,
            layers = layers,
            swipe = swipe,
            ui = state,
            glyphs = glyphs,
            settling = settling,
            pressScale = pressScale,
            loading = isLoading,
            pressedBlock = pressedBlock,
            prevByMinute = prevByMinute,
            nextByMinute = nextByMinute,
            block = inflightBlock,
            held = inflight,
            taps = log,
            box = this,
        )
    }
}

/*
 * Builds the grid card's content: a row pitch stretched to the card height, divider lines that
 * move with the scroll position, a recessed bed, and a scrolling column of rows. Cell painting
 * goes through drawGridContent in the column's drawWithContent step, which shares pitch, scroll
 * and cap with each row's graphics layer so rows and cells line up. Each row gets small remembered
 * lambdas for swipe fraction, fade-in, layer offset, bounce, block offset, toggling and tapping,
 * and GridRow calls them per column. While loading, taps do nothing and a Busy spinner covers the
 * card.
 */

/** The fixed target row pitch, also the floor of the stretched pitch. */
private val RowPitch = 51.dp

/** Ceiling on the stretched row pitch. */
private val MaxRowPitch = 76.dp

private fun blockOf(state: MutableState<Block?>) = state.value

/** How far the rows have faded in; always 0 while [blank] is set. */
internal fun seen(
    blank: Boolean,
    seen: Animatable<Float, AnimationVector1D>,
): Float = if (blank) 0f else seen.value

/** Content of the grid card's BoxWithConstraints: row lines, the recessed bed, the rows and the busy spinner. */
@Composable
private fun gridCardContent(
    rows: List<RowModel>?,
    scroll: ScrollState,
    shape: RoundedCornerShape,
    frozen: Boolean,
    shown: Animatable<Float, AnimationVector1D>,
    layers: List<Pair<Int, List<RowModel?>>>,
    swipe: WeekSwipe,
    ui: CourtsUiState,
    glyphs: Glyphs,
    settling: Settling?,
    pressScale: State<Float>,
    loading: Boolean,
    pressedBlock: MutableState<Block?>,
    prevByMinute: Map<Int, RowModel>?,
    nextByMinute: Map<Int, RowModel>?,
    block: Block?,
    held: SnapshotStateList<Pair<Int, Int>>,
    taps: TapLog,
    box: BoxWithConstraintsScope,
) {
    // Card height limit in pixels, handed to both the cell drawing and every row's layer.
    val cap = box.constraints.maxHeight.toFloat()
    val density = LocalDensity.current
    // Stretch the rows down the card between RowPitch and MaxRowPitch, snapped to whole pixels.
    val pitch: Dp = with(density) {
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
        // the receiver of drawGridContent, so it can paint over the column.
        val drawCells: ContentDrawScope.() -> Unit = remember(
            rows, pitch, frozen, shown, scroll, cap, layers, swipe, ui, glyphs, settling, pressScale,
        ) {
            {
                drawGridContent(
                    rows, pitch, scroll, cap, SeenRef(frozen, shown), layers, swipe, ui, glyphs, settling,
                    pressedBlock, pressScale,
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
                // -1 pairs with the prevByMinute row and 1 with the nextByMinute row at the same minute;
                // either is null when its map is null or has no entry for that minute.
                val pairs = listOf(
                    -1 to prevByMinute?.get(model.minute),
                    1 to nextByMinute?.get(model.minute),
                )
                val swipeAt: (Int) -> Float = remember(swipe, ui) {
                    { side -> weekX(swipe, ui, side) }
                }
                val seenNow: () -> Float = remember(frozen, shown) {
                    { seen(frozen, shown) }
                }
                // Keyed on index, so each row works out its own offset from pitch, scroll and cap.
                val layer: GraphicsLayerScope.() -> Unit = remember(frozen, shown, pitch, scroll, cap, index) {
                    { rowLayer(pitch, scroll, cap, index, SeenRef(frozen, shown)) }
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
                val toggle: (Int, Boolean) -> Unit = remember(held, index, loading) {
                    { col, on -> updateHeld(held, index, loading, col, on) }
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

/*
 * Draws a grid of cell blocks over composable content and works out the grid's column geometry.
 * drawGridContent gets the column count from the first row, draws the neighbouring weeks at their
 * swipe offsets, then draws the current week with its settle and press scaling, all clipped to the
 * right of the left area. While seenAmount is below 1, reveal progress fades the blocks and scales
 * them about the visible band's centre, either as one layer or row by row through rowLayer.
 * blockAt and updateHeld track touch state: the joined run under a cell, and which cells are held
 * down.
 */

/** Draws the grid's blocks over the content: the neighbouring weeks and the current one. */
private fun ContentDrawScope.drawGridContent(
    rows: List<RowModel>,
    pitch: Dp,
    scroll: ScrollState,
    viewportH: Float,
    seenAmount: () -> Float,
    weeks: List<Pair<Int, List<RowModel?>>>,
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
private fun weekX(swipe: WeekSwipe, uiState: CourtsUiState, side: Int): Float = swipe.x(uiState.week, side)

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
        drawRect(Ink.sepSoft, Offset(inset, i * h), lineSize)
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
    rows: List<RowModel?>,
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

/*
 * Paints the cells of a grid with Compose drawing calls. drawShape turns a shape's row span into
 * pixel bounds using the row pitch, then draws the rounded fill, the inset border and finally the
 * glyph, so the glyph sits on top. drawGlyph picks text or an icon from the cell's look and
 * centres it on a point. CellInset is the one shared value, used to trim every shape's top and
 * bottom.
 */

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

/*
 * Draws one row of an hour-grid day view: a time label, a colored bar and a band of court cells.
 * The band can stack several horizontally offset strips, ghost rows first and the live row last,
 * each placed by the caller's x lambda. The whole band is transformed by a caller-supplied layer
 * block and clipped only at its left and right edges. The caller owns all animation state: fade, x
 * and cells are read inside graphics layers, and bounce and press are queried per cell index. Only
 * the live strip gets settle, press and tap handling.
 */

// ── Hour-grid day view ───────────────────────────────────────────────────────
/**
 * Each ghost pairs a week offset with a row model, and a null model leaves that offset empty.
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
    layer: GraphicsLayerScope.() -> Unit,
    bounce: (Int) -> Settling?,
    press: (Int) -> Float?,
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
                style = ts(13f, 400, spacing = -0.02f, lineHeight = 16f),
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
        // The row's cell band, transformed as a whole by [layer].
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .graphicsLayer(layer)
                .clipSides(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Places a strip horizontally by its offset in weeks.
            fun strip(side: Int): Modifier =
                Modifier.fillMaxWidth().graphicsLayer { translationX = x(side) }

            // Ghost strips first, then the live row (side 0) on top.
            val strips: List<Pair<Int, RowModel?>> = ghosts + (0 to row)
            // Strips are composed in list order, so the live row, which is appended last, draws
            // over every ghost.
            strips.forEach { (side, stripRow) ->
                if (stripRow != null) {
                    // The key is the sum of week and side. For week 5, the live strip is keyed
                    // 5, the previous week's ghost 4 and the next week's 6.
                    key(week + side) {
                        Row(
                            modifier = strip(side),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each cell takes weight 1f, so the courts split the strip's width
                            // equally after the 5dp gaps.
                            stripRow.cells.forEachIndexed { i, cell ->
                                // Only the live row settles, reacts to presses and takes taps.
                                val live = side == 0
                                GridCell(
                                    model = cell,
                                    pitch = pitch,
                                    settling = if (live) bounce(i) else null,
                                    pressPivot = if (live) press(i) else null,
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

/*
 * Builds a modifier for each strip and passes check and cell-model changes on to the caller's
 * callbacks.
 */

private fun stripModifier(translationOf: (Int) -> Float, index: Int): Modifier = Modifier
  .fillMaxSize()
  .graphicsLayer { translationX = translationOf(index) }
  .padding(horizontal = 6.dp)

private fun notifyIfChanged(
  skipChecks: Boolean,
  onCheckedChanged: (pos: Int, checked: Boolean) -> Unit,
  pos: Int,
  checked: Boolean
) {
  // Unchecking always notifies, but checking notifies only when skipChecks is true, so
  // checked=true with skipChecks=false is dropped.
  if (skipChecks || !checked) {
    onCheckedChanged(pos, checked)
  }
}

private fun notifyModel(
  onCellModelChanged: (position: Int, CellModel) -> Unit,
  position: Int,
  cell: CellModel
) {
  onCellModelChanged(position, cell)
}

/*
 * Renders one grid cell as a box that paints its background behind centered content: a glyph,
 * nothing, or a row of split parts. Press state from one interaction source goes upward through
 * onPress. A non-null pressPivot shrinks the cell through a short scale animation, which the
 * graphics layer applies together with settling.
 */

@Composable
private fun GridCell(
    model: CellModel,
    pitch: Dp,
    settling: Settling?,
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
    val pressScale = animateFloatAsState(
        targetValue = if (pressPivot != null) Pressed else 1f,
        animationSpec = tween(120, delayMillis = 0, easing = Ease),
        label = "press",
    )
    // An act cell without parts draws no body and shows no glyph.
    val act = model.look.act && model.parts.isEmpty()
    Box(
        modifier = modifier
            .fillMaxHeight()
            .graphicsLayer { gridCellGraphicsLayer(settling, pressPivot, pressScale, this) }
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

/*
 * Paints and decorates the cells of a court grid, one visual style per Look value. drawSplit
 * divides a slot's width among several CellModel parts and hands each one, in its own inset area,
 * to drawCell. drawCell either strokes a dashed outline or fills with fillOf and outlines with
 * borderOf, leaving sides open toward joined neighbours. CellGlyph picks the icon or text drawn
 * over a cell, and gridCellGraphicsLayer scales the whole cell about its pivot.
 */

/**
 * The cell's press scale, applied inside a `graphicsLayer {}` block: a running [Settling]
 * supplies the scale, otherwise the resting value in [state] is used. [pivotY] sets the
 * vertical transform origin (centre when null).
 */
private fun gridCellGraphicsLayer(settling: Settling?, pivotY: Float?, state: State<Float>, graphicsLayer: GraphicsLayerScope): Unit {
    // A Settling that exists but is no longer running falls back to the resting value, so a
    // finished press never leaves a stale scale behind.
    val scale = if (settling != null && settling.running) settling.scale() else state.value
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

/*
 * NoVenues stands in for the grid when no venue is saved. The row list comes from
 * rows(), which builds all-venue or single-venue rows and may then filter them. drawBridge paints
 * the join under a split part, and CardGlyph paints the shape that cardPath builds.
 */

/**
 * Draws a band of height len across the full cell width, starting at the vertical centre and
 * raised by len - pitch when up. For a 40px cell with len 30 and pitch 20, up gives y = 20 - 10 =
 * 10 (band 10 to 40), and down gives y = 20 (band 20 to 50, past the cell bottom). Nothing is
 * drawn when fillOf returns null.
 */
private fun DrawScope.drawBridge(look: Look, len: Float, pitch: Float, up: Boolean) {
    fillOf(look)?.let { fill ->
        val y = size.height / 2 + if (up) -(len - pitch) else 0f
        val edgeWidth = 1.dp.toPx()
        drawRect(fill, Offset(0f, y), Size(size.width, len))
        // Only the left and right edges get a 1dp border, so stacked bands read as one continuous
        // bridge.
        borderOf(look)?.let { edge ->
            drawRect(edge, Offset(0f, y), Size(edgeWidth, len))
            drawRect(edge, Offset(size.width - edgeWidth, y), Size(edgeWidth, len))
        }
    }
}

@Composable
fun CardGlyph(modifier: Modifier) {
    Box(modifier.drawBehind { drawPath(cardPath(size), Color.White) })
}

// A rounded card with a horizontal stripe cut out of it.
private fun cardPath(size: Size): Path {
    // Uses a 24 by 18 unit grid. For a 48px width, u = 2, so the card spans x from 2 to 46 with a
    // corner radius of 6.4.
    val u = size.width / 24f
    val v = size.height / 18f
    val card = Path().apply { addRoundRect(RoundRect(u, v, 23 * u, 17 * v, CornerRadius(3.2f * u))) }
    // The stripe spans the whole width, so the difference cuts the card into a top part and a
    // bottom part.
    val stripe = Path().apply { addRect(Rect(0f, 6 * v, size.width, 9 * v)) }
    return Path().apply { op(card, stripe, PathOperation.Difference) }
}

@Composable
private fun NoVenues(onAdd: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(CbIcons.pin, null, Modifier.size(76.dp), tint = Ink.label3)
        Spacer(Modifier.height(12.dp))
        Text("No venues yet", style = ts(15f, 600)); Spacer(Modifier.height(4.dp))
        Text("Add the ClubSpark venues you play at and their courts show here, week by week.",
            textAlign = TextAlign.Center, style = ts(13f, 400, Ink.label2, lineHeight = 18f))
        Spacer(Modifier.height(20.dp))
        Box(
            Modifier.height(44.dp).clip(RoundedCornerShape(22.dp)).background(brand).clickable(onClick = onAdd)
                .padding(horizontal = 24.dp), contentAlignment = Alignment.Center,
        ) { Text("Add a venue", style = ts(15f, 700, Color.White)) }
    }
}

/**
 * When soldMinutes() is null the rows are kept as built. Otherwise a row survives if its minute is
 * in the sold set or any of its cells has a look other than DASH or LATER. A row made only of DASH
 * and LATER cells outside the sold set is dropped. A null from either builder stays null.
 */
private fun rows(state: CourtsUiState, vm: CourtsViewModel, toast: ToastState): List<RowModel>?
    = (if (state.isAll()) state.allRows(vm) else venueRows(state, vm, toast))
    ?.let { rows -> val sold = state.soldMinutes(); if (sold == null) rows else rows.filter { it.minute in sold || it.cells.any { cell -> cell.look != Look.DASH && cell.look != Look.LATER } } }

/*
 * Builds the row models for one venue's week grid, deciding for each hour cell whether it shows a
 * held booking, a basket entry, a bookable price, an alert slot or a dash. venueRows walks the
 * grid rows and reads bookings, basket, alerts and sale dates from CourtsUiState. isLater and
 * isAlertable classify cells, usualPence fills in missing prices from earlier weeks, and
 * sameAlertGroup decides whether neighbouring alert hours are drawn joined. Taps go to the view
 * model through bookCell or toggleAlert, and ToastState explains refused taps and upcoming sale
 * openings.
 */

/** The row models of the venue's week grid, or null while there is nothing to draw yet. */
private fun venueRows(state: CourtsUiState, vm: CourtsViewModel, toast: ToastState): List<RowModel>? {
    val venue = state.venue ?: return null
    val grid = state.grid ?: return null
    // Only columns from today onward whose date is already on sale count here, so days still to
    // open never hold back the grid.
    val days = grid.columns.filter { it.date >= state.today && state.onSale(venue.id, it.date) }
    // When no day is on sale, days is empty and the grid is still drawn; it waits only while every
    // on-sale day is loading.
    if (grid.rows.isEmpty() || (days.isNotEmpty() && days.all { it.loading })) {
        return null
    }

    val out = ArrayList<RowModel>(grid.rows.size)
    for (row in grid.rows) {
        val cells = ArrayList<CellModel>()
        // Per-row flags gathered from the cells and passed to bar once the row is done.
        var pend = false; var held = false; var alert = false
        for (cell in row.cells) {
            val booking = state.bookingAt(venue.id, cell.date, cell.minute)
            val pending = state.basket.contains(venue.id, cell.date, cell.minute)
            // A booking spanning several steps joins its cells: with a 60-minute step and one
            // booking from 18:00 to 20:00, the 18:00 cell gets linkedDown and the 19:00 cell gets
            // linkedUp.
            val linkedUp = booking != null &&
                state.bookingAt(venue.id, cell.date, cell.minute - grid.stepMinutes) == booking
            val linkedDown = booking != null &&
                state.bookingAt(venue.id, cell.date, cell.minute + grid.stepMinutes) == booking
            // Branch order sets priority: a held booking hides any basket entry, and both hide
            // free or alertable states.
            val model = when {
                booking != null -> {
                    held = true
                    // A booking marked for dropping loses its court label, and tapping it again
                    // toggles the drop back.
                    val dropped = state.basket.isDropped(Basket.Drop.Kind.BOOKING, booking.id)
                    CellModel(
                        look = if (dropped) Look.DROP else Look.HELD,
                        text = if (dropped) null else courtShort(booking.courtName),
                        joinUp = linkedUp, joinDown = linkedDown,
                        onTap = { vm.toggleDrop(Basket.Drop.of(booking, venue.name)) },
                    )
                }
                pending -> {
                    pend = true
                    // The basket itself decides whether this pending hour joins the hours next to
                    // it.
                    val (l, r) = state.basket.joins(venue.id, cell.date, cell.minute)
                    CellModel(Look.PEND, joinUp = l, joinDown = r, onTap = {
                        bookCell(vm, venue, toast, cell)
                    })
                }
                // A free hour that is on sale: its price, and a tap books it.
                cell.state == WeekGrid.CellState.FREE && !isLater(state, venue, cell) ->
                    CellModel(Look.AVAIL, Money.short(cell.pence), onTap = {
                        bookCell(vm, venue, toast, cell)
                    })
                // Reached by full on-sale hours and by any non-past hour not yet on sale,
                // including free ones; past hours that aren't full fall through to the dash.
                isAlertable(state, venue, cell) -> {
                    val a = state.alertAt(venue.id, cell.date, cell.minute)
                    val waiting = state.basket.waitAt(venue.id, cell.date, cell.minute) != null
                    // The callback passed to toggleAlert sets hinted, so a tap that already showed
                    // the duration message shows no sale-opening message.
                    val tap = {
                        var hinted = false
                        val registered = vm.toggleAlert(venue, cell.date, cell.minute, grid.stepMinutes) {
                            hinted = true
                            toast.show(
                                "${venue.name} books up to ${Times.duration(it)} at a time: this is a new alert",
                            )
                        }
                        // Alerts on hours not yet on sale also say, once per day, when the sale opens.
                        if (registered && !hinted && isLater(state, venue, cell)) {
                            val (opens, at) = state.opensOn(venue.id, cell.date)
                            toast.once(
                                "sale|${venue.id}|${cell.date}",
                                "On sale ${IsoDates.label(opens)} at ${Times.toHhMm(at)}: you'll hear if a court is free",
                            )
                        }
                    }
                    // An alertable hour with no alert and no wait entry is shown plainly, with a
                    // price the user can tap to start an alert.
                    if (a == null && !waiting) {
                        // Not yet on sale: this week's price, else the one from an earlier week.
                        if (isLater(state, venue, cell)) {
                            CellModel(
                                Look.LATER,
                                Money.short(cell.pence ?: usualPence(state, venue.id, cell.date, cell.minute)),
                                onTap = tap,
                            )
                        } else {
                            // A full hour that is on sale shows this week's price, and tapping it
                            // sets an alert.
                            CellModel(Look.OCC, Money.short(cell.pence), onTap = tap)
                        }
                    } else {
                        alert = true
                        // The wait block is looked up only for waiting cells, and sameAlertGroup
                        // uses it to join hours inside that block.
                        val block = if (waiting) state.basket.waitBlockAt(venue.id, cell.date, cell.minute) else null
                        CellModel(
                            look = if (a != null && state.basket.isDropped(Basket.Drop.Kind.ALERT, a.group ?: a.id)) Look.DROP else Look.ALERT,
                            joinUp = sameAlertGroup(grid, waiting, block, a, state, venue, cell, cell.minute - grid.stepMinutes),
                            joinDown = sameAlertGroup(grid, waiting, block, a, state, venue, cell, cell.minute + grid.stepMinutes),
                            onTap = tap,
                        )
                    }
                }
                // Neither bookable nor alertable.
                else -> CellModel(Look.DASH)
            }
            cells.add(model)
        }
        // The bar also reflects whether any hour in the row can be booked right now.
        out.add(
            RowModel(
                minute = row.minute,
                bar = bar(pend, held, alert, row.cells.any { it.state == WeekGrid.CellState.FREE && !isLater(state, venue, it) }),
                cells = cells,
            ),
        )
    }
    return out
}

/**
 * PAST cells are never later, even when their date has not opened for sale.
 */
private fun isLater(state: CourtsUiState, venue: Venue, cell: WeekGrid.Cell) =
    cell.state != WeekGrid.CellState.PAST && !state.onSale(venue.id, cell.date)

/**
 * Accepts a null cell, so sameAlertGroup can pass a neighbour that may not exist in the grid.
 */
private fun isAlertable(state: CourtsUiState, venue: Venue, cell: WeekGrid.Cell?) =
    cell != null && (cell.state == WeekGrid.CellState.FULL || isLater(state, venue, cell))

/** The price of the same hour in one of the five weeks before, if any of them knows it. */
private fun usualPence(state: CourtsUiState, venueId: String, date: String, minute: Int): Int? =
    (1..5).firstNotNullOfOrNull {
        // Steps back 7, 14, 21, 28 and 35 days from the date, and the first earlier week with a
        // known price for this minute wins.
        state.day(venueId, IsoDates.addDays(date, -7 * it))?.penceAt(minute)
    }

/** Adds or removes the hour in the basket, and says why when the tap is refused. */
private fun bookCell(vm: CourtsViewModel, venue: Venue, toast: ToastState, cell: WeekGrid.Cell) {
    // Done needs no message, and every refusal is shown with the COURT tone.
    when (val tap = vm.toggle(venue, cell.date, cell.minute)) {
        CourtsViewModel.Tap.Done -> Unit
        // Gone means the hour was taken after the grid was drawn.
        CourtsViewModel.Tap.Gone -> toast.show("That hour has just gone", ToastState.Tone.COURT)
        is CourtsViewModel.Tap.TooLong -> toast.show(
            "${venue.name} books up to ${Times.duration(tap.maxMinutes)} at a time",
            ToastState.Tone.COURT,
        )
        is CourtsViewModel.Tap.Short -> toast.show(shortLine(tap.block), ToastState.Tone.COURT)
    }
}

/** Whether the alertable cell at [minute] in the same column belongs to the same wait block or
 * alert group, so that the two cells are drawn joined. */
private fun sameAlertGroup(
    grid: WeekGrid, waiting: Boolean, block: Basket.WaitBlock?, a: Alert?,
    state: CourtsUiState, venue: Venue, cell: WeekGrid.Cell, minute: Int,
): Boolean { return grid.rows.firstOrNull { it.minute == minute }
    ?.cells?.firstOrNull { it.date == cell.date }
    ?.takeIf { isAlertable(state, venue, it) } != null &&
    if (waiting) (block ?: return false).contains(minute)
    else state.alertAt(venue.id, cell.date, minute)?.group == (a?.group ?: return false)
}

/*
 * Builds the row models for the all-venues court grid. allRows reads the dates from the grid's
 * first row and asks spansOn for each date's spans of saved venues. For every row and cell it then
 * takes the spans at that minute, marks which ones run into the neighbouring rows, and otherwise
 * falls back to free, later or a dash. Each row also gets a side-bar colour from bar. courtShort
 * is a separate label helper.
 */

// ── the all-venues hub ─────────────────

/**
 * The rows of the all-venues grid. Each cell shows the spans of the saved
 * venues on its date and minute: one span as it is, several as a stack.
 * A cell with no span is free if a venue on sale has room, "later" if its
 * date is not on sale yet, and a dash otherwise. Null until the grid
 * arrives, and while it has no rows.
 */
private fun CourtsUiState.allRows(vm: CourtsViewModel): List<RowModel>? {
    val all = all ?: return null
    if (all.rows.isEmpty()) return null
    val names = directory.associate { it.id to it.name }

    /** Column letter in an all-venues row: the upper-cased first character of the venue's name, or of its id. */
    fun letter(venueId: String): String =
        (names[venueId] ?: venueId).first().uppercaseChar().toString()

    val gridRows = all.rows
    // Dates come only from the first row, and each DayLanes is built once per date and shared by
    // every row. A cell whose date is not in the first row finds no lanes and gets no spans.
    val laneByDate = all.rows.first().cells.associate { cell ->
        cell.date to DayLanes(
            spansOn(
                this,
                cell.date,
                { venueId -> letter(venueId) },
                { venueId -> { vm.open(venueId, cell.date) } },
            ),
        )
    }
    return gridRows.mapIndexed { index, row ->
        var pend = false
        var held = false
        var alert = false
        val cells = row.cells.map { cell ->
            val spans = laneByDate[cell.date]?.at(cell.minute).orEmpty()
            // A span runs on into a neighbouring row when it also covers that row's minute.
            fun joined(span: Span, minute: Int?) = minute != null && span.covers(minute)
            // A null slot becomes a plain DASH cell, so a stack keeps one entry per slot.
            val models = spans.map { span ->
                span?.cell?.copy(
                    joinUp = joined(span, gridRows.getOrNull(index - 1)?.minute),
                    joinDown = joined(span, gridRows.getOrNull(index + 1)?.minute),
                )
                    ?: CellModel(Look.DASH)
            }
            // The flags cover the whole row and feed the bar. Non-court spans (alerts and wait
            // blocks) set alert, PEND court spans set pend, and any other court span sets held,
            // including a dropped booking.
            spans.filterNotNull().forEach { span ->
                when {
                    !span.court -> alert = true

                    span.cell.look == Look.PEND -> pend = true

                    else -> held = true
                }
            }
            // A free venue counts only if that venue is on sale for the cell's date.
            val free = cell.freeVenues.filter { venueId -> onSale(venueId, cell.date) }
            when {
                // The branches are checked in order, so free venues matter only when the cell has
                // no spans at all. A single slot that is null still shows as a dash here.
                models.size == 1 -> models.single()

                // Several slots become a stack that takes the look of its first non-null span.
                models.isNotEmpty() -> CellModel(spans.firstNotNullOf { it }.cell.look, parts = models)

                free.isNotEmpty() -> CellModel(Look.AVAIL, onTap = { vm.open(free.first(), cell.date) })

                // Dates are compared as strings, so ordering relies on a sortable format. A past
                // date that is not on sale falls through to a dash.
                cell.date >= today && !onSale(cell.date) -> CellModel(Look.LATER)

                else -> CellModel(Look.DASH)
            }
        }
        // The free flag checks every cell in the row, even cells already covered by spans.
        val bar = bar(pend, held, alert, row.cells.any { cell -> cell.freeVenues.any { venueId -> onSale(venueId, cell.date) } })
        RowModel(row.minute, bar, cells)
    }
}

/**
 * The spans of the saved venues on [date]: bookings and basket blocks first,
 * then alerts (one span per alert group) and basket wait blocks, each part
 * sorted by its start.
 */
private fun spansOn(
    state: CourtsUiState,
    date: String,
    letter: (String) -> String,
    open: (String) -> () -> Unit,
): List<Span> {
    val saved = state.savedIds.toSet()
    val booked = state.bookings
        .filter { booking -> booking.venueId in saved && booking.date == date }
        .map { booking ->
            val dropped = state.basket.isDropped(Basket.Drop.Kind.BOOKING, booking.id)
            Span(
                booking.start,
                booking.end,
                true,
                CellModel(if (dropped) Look.DROP else Look.HELD, letter(booking.venueId), onTap = open(booking.venueId)),
            )
        }
    // Basket blocks count as court spans but carry no letter.
    val pending = state.basket.blocks()
        .filter { block -> block.venueId in saved && block.date == date }
        .map { block ->
            Span(block.from, block.to, true, CellModel(Look.PEND, onTap = open(block.venueId)))
        }
    val courts = booked + pending
    val alerts = state.alerts
        .filter { alert -> alert.venueId in saved && alert.date == date }
        .groupBy { alert -> alert.group ?: alert.id }
        .map { (key, group) ->
            val venueId = group.first().venueId
            val dropped = state.basket.isDropped(Basket.Drop.Kind.ALERT, key)
            // A group spans its earliest start to its latest end. For example, alerts at 600–660
            // and 630–720 merge into one 600–720 span, and its drop state is looked up by the
            // group key.
            val from = group.minOf { it.fromMinute }
            val to = group.maxOf { it.toMinute }
            val model = CellModel(if (dropped) Look.DROP else Look.ALERT, letter(venueId), onTap = open(venueId))
            Span(from, to, false, model)
        }
    val waits = state.basket.waitBlocks()
        .filter { block -> block.venueId in saved && block.date == date }
        .map { block ->
            Span(
                block.from,
                block.to,
                false,
                CellModel(Look.ALERT, letter(block.venueId), onTap = open(block.venueId)),
            )
        }
    val overlays = alerts + waits
    // Court spans always come before overlays, and each part is sorted by start on its own.
    return courts.sortedBy { it.from } + overlays.sortedBy { it.from }
}

/**
 * The colour follows a fixed priority: held over pending over alert over free. A row with both a
 * booking and free room shows the held colour.
 */
private fun bar(pend: Boolean, held: Boolean, alert: Boolean, free: Boolean): Color = when {
    held -> Cells.held[0]
    pend -> Cells.pend[0]
    alert -> Cells.alert[0]
    free -> Ink.positive
    else -> Ink.unavail
}

/** Short court label: "C" plus the digits of [name], or its first two characters when it has none. */
fun courtShort(name: String): String {
    val digits = name.filter { it.isDigit() }
    // All digits are joined, so "A1-B2" gives "C12", and a name with no digits such as "Annex"
    // gives "An".
    return if (digits.isNotEmpty()) "C$digits" else name.take(2)
}
