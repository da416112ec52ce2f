package app.dorvoro.data

import app.dorvoro.domain.Court
import app.dorvoro.domain.IsoDates

/**
 * The week view's view-model: turns the per-day [AvailabilityDay] snapshots
 * for a slate of dates plus the wall clock into a [rows] x [columns] grid of
 * [Cell]s.
 *
 * One [Row] per slot instant, on the [WeekGrid.stepMinutes] grid; one [Column]
 * per date. A cell is Free (names the free courts), Full, Closed, Past (earlier
 * date, or already started today) or Loading (that day hasn't streamed in yet).
 *
 * The times axis spans [open, close) of every day streamed in so far. Columns
 * that haven't loaded yet render every cell as Loading.
 */
data class WeekGrid(
    val columns: List<Column>,
    val rows: List<Row>,
    val stepMinutes: Int,
) {
    /** @property anyFree true when at least one court is free at this row's minute. */
    data class Row(val minute: Int, val cells: List<Cell>) {
        /**
         * Any column counts, so a free cell on a past date cannot count because past cells are
         * never Free.
         */
        val anyFree: Boolean get() = cells.any { it.state == CellState.FREE }
    }

    /** @property loading true until this date's sheet has streamed in. */
    data class Column(
        val date: String,
        val weekday: String,
        val dayOfMonth: Int,
        val isToday: Boolean,
        val loading: Boolean,
        /** The loaded day is marked stale. */
        val stale: Boolean,
        /** At least one court free in this column on any row. */
        val anyFree: Boolean,
    )

    /**
     * @property freeCourts the courts actually free at this cell's minute.
     * Empty for the non-free states.
     */
    data class Cell(
        val date: String,
        val minute: Int,
        val state: CellState,
        val freeCourts: List<Court>,
        val pence: Int?,
    ) {
        /** How many courts are free; 0 for any non-free state. */
        val freeCount: Int get() = freeCourts.size
    }

    enum class CellState { FREE, FULL, CLOSED, PAST, LOADING }

    companion object {
        // Fallback hours for an axis no loaded day and no venue hours determine:
        // 07:00-22:00.
        const val DEFAULT_OPEN_FROM = 7 * 60
        const val DEFAULT_OPEN_TO = 22 * 60

        /**
         * @param dates      the columns, one per date, in order.
         * @param days       date -> its per-minute snapshot, for the dates that
         *                   have loaded so far. Missing dates render as loading
         *                   columns.
         * @param today      today's ISO date; cells on earlier dates, and on today
         *                   before [nowMinute], are Past.
         * @param nowMinute  the current minute-of-day, to grey out times that have
         *                   already started today.
         * @param venueOpenFrom the venue's open time, used as the start of the axis
         *                   when no loaded day gives one.
         * @param venueOpenTo the venue's close time, used as the end of the axis
         *                   when no loaded day gives one.
         */
        fun build(
            dates: List<String>,
            days: Map<String, AvailabilityDay>,
            today: String,
            nowMinute: Int,
            venueOpenFrom: Int? = null,
            venueOpenTo: Int? = null,
        ): WeekGrid {
            // Dates in days but not in dates are ignored, so only the requested slate shapes the
            // step and the axis.
            val loaded = dates.mapNotNull { days[it] }
            // The smallest positive step of the loaded days; 60 when nothing's
            // loaded yet or no day has a step.
            val step = loaded.map { it.stepMinutes }.filter { it > 0 }.minOrNull() ?: AvailabilityDay.DEFAULT_STEP_MINUTES
            // The axis runs from the earliest open time or first sellable slot to
            // the latest close time or end of the last sellable slot across the
            // loaded days; the venue's hours, then the defaults, fill in when the
            // loaded days give nothing.
            val from = ((loaded.mapNotNull { it.openFrom } + loaded.flatMap { it.sellable.take(1) })
                .minOrNull() ?: venueOpenFrom ?: DEFAULT_OPEN_FROM)
            // The end of the last sellable slot is its start plus the grid step, e.g. a last slot
            // at 21:00 with a 60-minute step gives 22:00.
            val to = ((loaded.mapNotNull { it.openTo } + loaded.flatMap { d ->
                d.sellable.takeLast(1).map { it + step }
            }).maxOrNull() ?: venueOpenTo ?: DEFAULT_OPEN_TO)
            // If from is not a multiple of step the rows start at from itself, e.g. from 7:30 with
            // step 60 gives 7:30, 8:30 and so on. An empty or inverted range gives no rows, and
            // columns then report anyFree false.
            val minutes = if (to > from) (from until to step step).toList() else emptyList()

            val rows = minutes.map { minute ->
                Row(minute, dates.map { d -> cell(d, minute, days[d], today, nowMinute) })
            }
            val columns = dates.map { d ->
                val day = days[d]
                Column(
                    date = d,
                    weekday = IsoDates.weekdayShort(d),
                    dayOfMonth = IsoDates.dayOfMonth(d),
                    isToday = d == today,
                    loading = day == null,
                    stale = day?.stale == true,
                    anyFree = rows.any { row -> row.cells.any { it.date == d && it.state == CellState.FREE } },
                )
            }
            return WeekGrid(columns = columns, rows = rows, stepMinutes = step)
        }

        private fun cell(
            date: String,
            minute: Int,
            day: AvailabilityDay?,
            today: String,
            nowMinute: Int,
        ): Cell {
            val state = when {
                // ISO dates compare correctly as strings, so a lexical less-than means an earlier
                // day; this depends on every date being zero-padded yyyy-MM-dd.
                date < today -> CellState.PAST
                // A slot that started before nowMinute is Past even if a court is still free, so
                // past checks come before the loaded and free checks.
                date == today && minute < nowMinute -> CellState.PAST
                day == null -> CellState.LOADING
                day.anyFreeAt(minute) -> CellState.FREE
                minute in day.sellable -> CellState.FULL
                // Not sellable -> closed.
                else -> CellState.CLOSED
            }
            // The when above reaches FREE only after day == null returned LOADING, so day is
            // non-null whenever state is FREE and the !! never throws.
            val freeCourts = if (state == CellState.FREE) day!!.courtsFreeAt(minute) else emptyList()
            // Price is looked up for any loaded cell, including Full, Closed and Past, so pence
            // can be set on cells that are not bookable; it is null only when the day has not
            // loaded.
            val pence = day?.penceAt(minute)
            return Cell(date, minute, state, freeCourts, pence)
        }
    }
}
