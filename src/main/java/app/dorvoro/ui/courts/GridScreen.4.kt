/*
 * Builds the courts grid card from the UI state, with rows for the current week and for both
 * neighbouring weeks. While a new week loads, rows() gives null, and gHeld keeps the last loaded
 * grid on screen. The TapLog's settle result drives a clock inside a LaunchedEffect. The newest
 * entry in the in-flight list picks the held block through blockAt, which sets the press scale.
 * All of this goes to GridCardBody.
 */
package app.dorvoro.ui.courts

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Ease
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import app.dorvoro.ui.ToastState
import app.dorvoro.ui.theme.CbIcons
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * A curve that rises quickly and eases into its end; in this file it is used only for the card's
 * fade-in.
 */
private val SwipeEase = CubicBezierEasing(0.32f, 0.72f, 0.0f, 1.0f)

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
    // week B, so g is null, g2 is still A's rows, and staleWeek is true because A differs from B.
    if (g != null) gHeld[0] = state.week to g
    val isLoading = g == null
    val g2 = g ?: gHeld[0].second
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
    val settling = remember(g2) { log.settle(g2, state.week) }
    LaunchedEffect(settling) {
        settling ?: return@LaunchedEffect
        try {
            // The duration in milliseconds equals the target, so the clock's value tracks elapsed
            // time. With a span of 400, the clock reads about 200 after 200 ms.
            settling.clock.animateTo(settling.span,
                tween(settling.span.toInt(), easing = LinearEasing))
        } finally {
            // NonCancellable lets finishSettling complete when a new settling value or leaving
            // composition cancels the effect.
            withContext(NonCancellable) { finishSettling(settling) }
        }
    }
    // In-flight hold. Keyed to week+venue so a scope change starts clean —
    // a stale grab must not carry over.
    val inflight = remember(state.week, state.venue?.id) { mutableStateListOf<Pair<Int, Int>>() }
    // Only the newest (c, m) entry counts; an empty list gives no held block.
    val inflightKey = inflight.lastOrNull()
    val inflightBlock = remember(g2, inflightKey) {
        inflightKey?.let { (c, m) -> g2?.let { blockAt(it, c, m) } }
    }
    // Press feedback: the held block shrinks to 0.9×.
    val heldScale = if (inflightBlock != null) 0.9f else 1f
    val pressScale by animateFloatAsState(heldScale,
        tween(120, easing = Ease),
        label = "press")
    // Last block that was held; kept after the hold ends.
    var pressedBlock by remember { mutableStateOf<Block?>(null) }
    // The value only moves to a new non-null block, so after release it still names the block
    // scaling back to 1.
    if (inflightBlock != null && inflightBlock != pressedBlock) pressedBlock = inflightBlock
    // Neighbour rows aligned to this week's rows by minute:
    // -1 = previous week, 1 = next week.
    val layers = remember(g2, prevByMinute, nextByMinute) {
        // Each list has one slot per current row, with null where the neighbour lacks that minute.
        // Example: current minutes [480, 540] and a previous week holding only 540 give [null,
        // row540].
        g2?.let { current ->
            listOf(
                -1 to current.map { prevByMinute?.get(it.minute) },
                1 to current.map { nextByMinute?.get(it.minute) },
            )
        } ?: emptyList()
    }
    val glyphs = Glyphs(
        rememberTextMeasurer(),
        rememberVectorPainter(CbIcons.BellCell),
        rememberVectorPainter(CbIcons.Close),
    )
    val shape = RoundedCornerShape(14.dp)
    // Fade the card in once the first grid has loaded.
    val shown = remember { Animatable(if (isLoading) 0f else 1f) }
    LaunchedEffect(isLoading) {
        // Loading again never lowers shown, so later week loads do not fade the card out.
        if (!isLoading) shown.animateTo(1f, tween(280, easing = SwipeEase))
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        GridCardBody(
            rows = g2,
            scroll = scroll,
            shape = shape,
            staleWeek = staleWeek,
            shown = shown,
            layers = layers,
            swipe = swipe,
            state = state,
            glyphs = glyphs,
            settling = settling,
            pressScale = pressScale,
            isLoading = isLoading,
            pressedBlock = pressedBlock,
            prevByMinute = prevByMinute,
            nextByMinute = nextByMinute,
            inflightBlock = inflightBlock,
            inflight = inflight,
            log = log,
        )
    }
}
