package app.dorvoro.ui.courts

import app.dorvoro.data.AllVenuesGrid
import app.dorvoro.data.AvailabilityDay
import app.dorvoro.data.WeekGrid
import app.dorvoro.domain.IsoDates
import app.dorvoro.domain.Venue

/**
 * Assembles [CourtsUiState] for the requested week, clamped to `[0, max]`,
 * together with the states of the neighbouring weeks.
 */
internal suspend fun courtsState(
    inputs: CourtsViewModel.Inputs,
    results: Map<String, Map<String, AvailabilityDay>>,
    now: LondonNow,
    window: Pair<Int, Int>,
    selected: String?,
): CourtsUiState {
    val (weekIndex, lastWeek) = window
    val saved = inputs.saved ?: emptyList()
    // Saved ids missing from the directory are dropped; the open venue is appended when not
    // already saved, so it is always resolvable.
    val resolvedSaved = saved.mapNotNull { id -> inputs.directory.find { it.id == id } }
        .let { venues ->
            if (inputs.venue != null && venues.none { it.id == inputs.venue.id }) venues + inputs.venue
            else venues
        }
    // A negative start offset becomes 0 and one past the window becomes max, so prev and next
    // below never leave the range.
    val clampedOffset = weekIndex.coerceIn(0, lastWeek)
    val week = weekOf(now, results, inputs, resolvedSaved, lastWeek, selected, clampedOffset)
    return week.copy(
        prev = if (clampedOffset > 0) {
            // Neighbour weeks are built in full so the view can switch weeks without waiting on
            // another computation.
            weekOf(now, results, inputs, resolvedSaved, lastWeek, selected, clampedOffset - 1)
        } else null,
        next = if (clampedOffset < lastWeek) {
            weekOf(now, results, inputs, resolvedSaved, lastWeek, selected, clampedOffset + 1)
        } else null,
    )
}

/**
 * Builds the state for the Monday-anchored week [offset] weeks after the
 * current one. Venue grids only keep the days of that week; the selected day
 * stays if it lies in the week and is not in the past, else the first day from
 * today on (or the week's first day) is used.
 */
private fun weekOf(
    now: LondonNow,
    results: Map<String, Map<String, AvailabilityDay>>,
    inputs: CourtsViewModel.Inputs,
    resolvedSaved: List<Venue>,
    lastWeek: Int,
    selected: String?,
    offset: Int,
): CourtsUiState {
    // Offsets count whole weeks from the Monday of today, e.g. offset 2 starts 14 days after this
    // Monday.
    val weekStart = IsoDates.addDays(IsoDates.mondayOf(now.date), offset * 7)
    val week = (0 until 7).map { i -> IsoDates.addDays(weekStart, i) }
    val grids =
        results.mapValues { (venueId, byDate) ->
            val venue = inputs.directory.find { it.id == venueId }
            // Only the seven days of the week reach the grid; a venue not in the directory gets
            // null opening hours.
            WeekGrid.build(
                week, byDate.filterKeys { it in week }, now.date, now.minute,
                venue?.openFrom, venue?.openTo,
            )
        }
    // ISO dates compare correctly as strings, so this is the first day not before today, or null
    // for a week wholly in the past.
    val preferredDate = week.firstOrNull { it >= now.date }

    val anchorDate =
        selected?.takeIf { it in week && it >= now.date } ?: preferredDate ?: week.firstOrNull() ?: ""
    val saved = inputs.saved ?: emptyList()
    return CourtsUiState(
        inputs.directory,
        resolvedSaved,
        saved,
        inputs.saved != null,
        inputs.venue,
        now.date,
        now.minute,
        offset,
        lastWeek,
        week,
        anchorDate,
        inputs.venue?.let { grids[it.id] },
        // Without a single venue, show the saved venues side by side.
        if (inputs.venue == null) {
            // Saved order is kept, and saved venues with no results are left out.
            AllVenuesGrid.build(week, saved.mapNotNull { id -> grids[id]?.let { id to it } })
        } else null,
        results,
        inputs.basket,
        inputs.bookings,
        inputs.alerts,
    )
}
