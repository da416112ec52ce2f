/*
 * GridScreen chooses one full-screen state by checking, in a fixed order, whether venues are still
 * loading, none exist, availability has never arrived, or the selected day is incomplete in the
 * all-venues view; otherwise it shows the grid in window or hour mode. The row list comes from
 * rows(), which builds all-venue or single-venue rows and may then filter them. drawBridge is
 * handed to the grid as its drawing callback, and CardGlyph paints the shape that cardPath builds.
 */
package app.dorvoro.ui.courts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.dorvoro.ui.ToastState
import app.dorvoro.ui.theme.CbIcons
import app.dorvoro.ui.theme.Ink
import app.dorvoro.ui.theme.brand
import app.dorvoro.ui.ts

// The courts availability grid and its empty and loading states.

@Composable
fun GridScreen(state: CourtsUiState, vm: CourtsViewModel, toast: ToastState, onAddVenue: () -> Unit) {
    val s = state.settings
    // This check must come first, because an empty venue list means nothing until loading has
    // finished.
    if (!state.venuesLoaded) {
        LoadingVenues()
        return
    }
    if (s.venues.isEmpty()) {
        NoVenues(onAdd = onAddVenue)
        return
    }
    // The loader replaces the screen only when no days exist yet, so a refresh keeps showing the
    // days already loaded.
    if (state.loading && state.days.isEmpty()) {
        LoadingAvailability()
        return
    }
    val selectedDay = state.selectedDay
    // In the all-venues view the grid is held back until the selected day is complete, so partly
    // merged rows are never shown.
    if (selectedDay != null && state.isAll() && !state.day(selectedDay).isAllComplete) {
        CourtsLoadingIndicator(
            "Checking ${selectedDay.label(s.homeRegion)} start times...",
            "Contacting ClubSpark",
            Modifier.fillMaxSize().padding(32.dp)
        )
        return
    }
    // Rows whose venueId is ALL_VENUES ignore taps, and only other rows call openMore.
    val onOpen = { row: RowModel -> if (row.venueId != ALL_VENUES) vm.openMore(row.venueId) }
    val showSeparators = !state.isAll()  // separate venue groups only when one venue is selected
    when (state.reserveMode) {
        // rows() runs again on every recomposition and may return null, which is passed to the
        // grid unchanged.
        ReserveMode.Window -> GridWindow(state, vm, rows(state, vm, toast), ::drawBridge, showSeparators, onOpen)
        ReserveMode.Hour -> GridHour(state, vm, rows(state, vm, toast), ::drawBridge, showSeparators, onOpen)
    }
}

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
        Text("No venues yet", style = 15f.ts(600)); Spacer(Modifier.height(4.dp))
        Text("Add the ClubSpark venues you play at and their courts show here, week by week.",
            textAlign = TextAlign.Center, style = 13f.ts(400, Ink.label2, lh = 18f))
        Spacer(Modifier.height(20.dp))
        Box(
            Modifier.height(44.dp).clip(RoundedCornerShape(22.dp)).background(brand).clickable(onClick = onAdd)
                .padding(horizontal = 24.dp), contentAlignment = Alignment.Center,
        ) { Text("Add a venue", style = 15f.ts(700, Color.White)) }
    }
}

@Composable
private fun CourtsLoadingIndicator(title: String, subtitle: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
        Spacer(Modifier.height(12.dp))
        Text(
            title,
            style = 15f.ts(fontWeight = 600),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            subtitle,
            style = 13f.ts(color = Ink.label2),
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun LoadingVenues(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = brand)
        Spacer(Modifier.height(12.dp))
        Text("Loading venues", style = 15f.ts(600)); Spacer(Modifier.height(4.dp))
        Text("court-bot is checking for saved courts", style = 13f.ts(color = Ink.label2))
    }
}

@Composable
private fun LoadingAvailability(modifier: Modifier = Modifier) {
    // Large centred loader for the whole availability fetch.
    CourtsLoadingIndicator(
        title = "Loading availability",
        subtitle = "Checking ClubSpark for courts",
        modifier = modifier.fillMaxSize().padding(32.dp),
    )
}

/**
 * When soldMinutes() is null the rows are kept as built. Otherwise a row survives if its minute is
 * in the sold set or any of its cells has a look other than DASH or LATER. A row made only of DASH
 * and LATER cells outside the sold set is dropped. A null from either builder stays null.
 */
private fun rows(state: CourtsUiState, vm: CourtsViewModel, toast: ToastState): List<RowModel>?
    = (if (state.isAll()) allRows(state, vm) else venueRows(state, vm, toast))
    ?.let { rows -> val sold = state.soldMinutes(); if (sold == null) rows else rows.filter { it.minute in sold || it.cells.any { cell -> cell.look != Look.DASH && cell.look != Look.LATER } } }
