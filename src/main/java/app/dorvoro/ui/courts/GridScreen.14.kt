/*
 * Builds the row models for the all-venues court grid. allRows reads the dates from the grid's
 * first row and asks spansOn for each date's spans of saved venues. For every row and cell it then
 * takes the spans at that minute, marks which ones run into the neighbouring rows, and otherwise
 * falls back to free, later or a dash. Each row also gets a side-bar colour from bar. courtShort
 * is a separate label helper.
 */
package app.dorvoro.ui.courts

import androidx.compose.ui.graphics.Color

import app.dorvoro.domain.Basket
import app.dorvoro.ui.theme.Cells
import app.dorvoro.ui.theme.Ink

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

    val songs = all.rows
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
    return songs.mapIndexed { index, row ->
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
                    joinedAbove = joined(span, songs.getOrNull(index - 1)?.minute),
                    joinedBelow = joined(span, songs.getOrNull(index + 1)?.minute),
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
                models.isNotEmpty() -> CellModel(spans.firstNotNullOf { it }.cell.look, stack = models)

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
