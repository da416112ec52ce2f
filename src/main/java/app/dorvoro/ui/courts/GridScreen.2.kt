/*
 * Renders the courts week screen: a header row of days above a swipeable grid, with a day sheet
 * and status banners stacked underneath. CourtsScreen collects the view model's ui state and
 * triggers one reload. A tap on a header day stores that date locally, which opens DayViewSheet,
 * and bookings made in the sheet go back through vm.selectBooking. One swipe object is shared by
 * the header and the grid, so both move together. WeekHead also feeds that object its step width,
 * and Days styles each day cell from its active, closed and date-versus-today checks.
 */
package app.dorvoro.ui.courts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

// Clip the content horizontally to its own bounds; vertical overflow stays visible.
private fun Modifier.clipSides(): Modifier = drawWithContent {
    // The clip rectangle reaches one full height above and below the content. For a 40px-tall
    // header, only x is limited to 0..width, while y runs from -40 to 80, so anything drawn
    // outside vertically is not cut.
    clipRect(left = 0f, top = -size.height, right = size.width, bottom = size.height * 2) { this@drawWithContent.drawContent() }
}

/**
 * Entry composable for the screen; by default it gets its CourtsViewModel from the surrounding
 * ViewModel owner, so the state outlives recomposition.
 */
@Composable
fun CourtsScreen(vm: CourtsViewModel = viewModel()) {
    val ui by vm.ui.collectAsState()
    // The same swipe instance goes to WeekHead and Swipeable, so the header rows and the grid
    // pages follow one offset.
    val swipe = rememberWeekSwipe()
    // The date of the tapped empty cell — drives the day-view bottom sheet.
    var dayDate by remember { mutableStateOf<String?>(null) }

    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.reload() }
    // After a successful booking, drop the day sheet too so the screen shows a single clean
    // confirmation. ctaStatus is reset on its own timer, so this only clears the latch.
    LaunchedEffect(ui.booked) { if (ui.booked) dayDate = null }

    // A single snapshot is read by every branch below, so the header, grid, sheet and banners all
    // render from one state.
    val cur = ui
    DorvoroTheme(dark = true) {
        Column(Modifier.fillMaxSize().background(ColorTokens.bg).windowInsetsPadding(WindowInsets.systemBars)) {
            // Only the centre header row passes taps through, and a tap sets dayDate, which shows
            // the sheet further down.
            WeekHead(cur, swipe) { dayDate = it }
            when {
                // Loading is checked before error, so while loading is true the grid is not
                // composed even if an error string is present.
                cur.loading -> CenterMsg("Loading courts…")
                cur.error != null -> CenterMsg("Error: ${cur.error}")
                else -> Swipeable(modifier = Modifier.weight(1f), swipe = swipe, current = cur.week, state = cur) { week, targetCourt, modifier ->
                    val contentUi = if (week == cur.week) cur else CourtsUiState(week = week)
                    // Only the current week gets the loaded state. A neighbouring page being
                    // swiped in gets a fresh CourtsUiState carrying just its week, so it renders
                    // from that type's defaults.
                    GridTab(contentUi, targetCourt, modifier)
                }
            }
            // Day-view bottom sheet for a tapped empty cell.
            dayDate?.let { d ->
                DayViewSheet(state = cur, date = d,
                    onBook = { s, e, court -> vm.selectBooking(d, s, e, court) },
                    onDismiss = { dayDate = null })
            }
            // Slim loading bar once the grid has rendered, during week swipes / refresh.
            if (cur.loading && !cur.loadingWeek.isNullOrEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Transient reservation error.
            cur.cancelError?.let { err ->
                Box(Modifier.padding(10.dp).background(Color(0xF2241010), RoundedCornerShape(10.dp)).border(1.dp, ColorTokens.danger.copy(alpha = 0.6f), RoundedCornerShape(10.dp)).padding(horizontal = 12.dp, vertical = 6.dp)) { Text(err, color = ColorTokens.danger, fontSize = 11.5.sp) }
            }
            // A Success variant gets the accent colour and a green-tinted backing, and every other
            // variant reuses the danger styling of the reservation-error banner.
            cur.ctaStatus?.let { st ->
                val ok = st.variant == CtaVariant.Success
                Box(Modifier.padding(10.dp).background(if (ok) Color(0xF2102018) else Color(0xF2241010), RoundedCornerShape(10.dp)).border(1.dp, (if (ok) ColorTokens.accent else ColorTokens.danger).copy(alpha = 0.6f), RoundedCornerShape(10.dp)).padding(horizontal = 12.dp, vertical = 6.dp)) { Text(st.text, color = if (ok) ColorTokens.accent else ColorTokens.danger, fontSize = 11.5.sp) }
            }
        }
    }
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
            .padding(start = 16.dp + 59.dp, top = 4.dp, end = 16.dp, bottom = 6.dp)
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

/**
 * Draws one row of equally weighted day cells; a non-null onDay makes every cell clickable with
 * its date.
 */
@Composable
private fun Days(ds: CourtsUiState, modifier: Modifier, onDay: ((String) -> Unit)?) {
    // `col.date < now` below is a lexicographic String comparison, so past-day detection is only
    // correct when both values are fixed-width year-month-day strings.
    val now = todayIso() // recompute post-midnight so isToday / past checks roll with the clock
    Row(modifier) {
        ds.days.forEach { col ->
            Column(
                Modifier.weight(1f).then(if (onDay != null) Modifier.clickable { onDay(col.date) } else Modifier),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val isToday = col.date == now
                // Text opacity, strongest to dimmest:
                //   today  → opacity 1 (full)                — the focal point of the week
                //   future → opacity 0.75                    — upcoming days, clearly legible
                //   past   → amber interact accent + 0.55    — tappable/actionable (opening a past
                //            day shows its courts + unfinished games), but subordinate — meaning
                //            comes from the word color + fade, not loudness; the inset ring marks it
                //   closed → dim muted, italic               — shown struck-through + cannot book
                //   inactive → disabled, italic              — not counted in Open days
                val txt: Color
                val numColor: Color
                val alpha: Float
                val italic: Boolean
                val shape: Shape = RoundedCornerShape(9.dp)
                val mod: Modifier
                // Order matters. A day that is inactive or closed never gets the today or past
                // styling, even when its date equals now. For example, a closed today shows as dim
                // italic with no accent ring.
                when {
                    !col.active -> {
                        txt = ColorTokens.disabled; numColor = ColorTokens.disabled; alpha = 1f
                        italic = true
                        mod = Modifier.padding(2.dp).clip(shape)
                    }
                    col.closed -> { // explicitly unavailable — shown but cannot book
                        txt = ColorTokens.mutedDim; numColor = ColorTokens.mutedDim; alpha = 0.55f
                        italic = true
                        mod = Modifier.padding(2.dp).clip(shape)
                    }
                    isToday -> {
                        txt = ColorTokens.text; numColor = ColorTokens.accent; alpha = 1f
                        italic = false
                        mod = Modifier.padding(2.dp).clip(shape)
                            .background(ColorTokens.todayGlow)
                            .border(1.dp, ColorTokens.accentDeep, shape)
                    }
                    // This branch is reached only for active, open days before today, because
                    // today itself was caught one branch earlier.
                    col.date < now -> { // interactive, but subordinate
                        txt = ColorTokens.interact; numColor = ColorTokens.interact; alpha = 0.55f
                        italic = false
                        mod = Modifier.padding(2.dp).clip(shape)
                            .background(ColorTokens.interactGlow)
                            .border(InsetDp, ColorTokens.interactLine, shape)
                    }
                    else -> { // available, upcoming
                        txt = ColorTokens.text; numColor = ColorTokens.text; alpha = 0.75f
                        italic = false
                        mod = Modifier.padding(2.dp).clip(shape)
                            .background(ColorTokens.availGlow)
                            .border(InsetDp, ColorTokens.availLine, shape)
                    }
                }
                // The weekday label takes numColor at full opacity, while alpha and italic apply
                // only to the date number.
                Column(mod.padding(vertical = 5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // col.dow is used directly as an index into WEEKDAYS, so it must fall inside
                    // that list's range.
                    Text(WEEKDAYS[col.dow], fontSize = 8.5.sp, letterSpacing = 0.1.em, color = numColor, fontFamily = JetBrainsMono, fontWeight = FontWeight.SemiBold)
                    Text(col.dateNum, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = txt, fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal, modifier = Modifier.alpha(alpha))
                }
            }
        }
    }
}

/**
 * Fills whatever space its parent gives it and centres one muted line. It is used in place of the
 * grid while loading or on error.
 */
@Composable
private fun CenterMsg(msg: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(msg, color = ColorTokens.muted, fontSize = 13.sp) }
}
