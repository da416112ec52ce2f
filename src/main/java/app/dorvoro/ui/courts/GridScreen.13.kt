/*
 * Builds the row models for one venue's week grid, deciding for each hour cell whether it shows a
 * held booking, a basket entry, a bookable price, an alert slot or a dash. venueRows walks the
 * grid rows and reads bookings, basket, alerts and sale dates from CourtsUiState. isLater and
 * isAlertable classify cells, usualPence fills in missing prices from earlier weeks, and
 * sameAlertGroup decides whether neighbouring alert hours are drawn joined. Taps go to the view
 * model through bookCell or toggleAlert, and ToastState explains refused taps and upcoming sale
 * openings.
 */
package app.dorvoro.ui.courts

import app.dorvoro.data.WeekGrid
import app.dorvoro.domain.Alert
import app.dorvoro.domain.Basket
import app.dorvoro.domain.IsoDates
import app.dorvoro.domain.Money
import app.dorvoro.domain.Times
import app.dorvoro.domain.Venue
import app.dorvoro.ui.ToastState
import app.dorvoro.ui.shortLine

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
            val hereB = state.bookingAt(venue.id, cell.date, cell.minute)
            val pending = state.basket.contains(venue.id, cell.date, cell.minute)
            // A booking spanning several steps joins its cells: with a 60-minute step and one
            // booking from 18:00 to 20:00, the 18:00 cell gets linkedR and the 19:00 cell gets
            // linkedL.
            val linkedL = hereB != null &&
                state.bookingAt(venue.id, cell.date, cell.minute - grid.stepMinutes) == hereB
            val linkedR = hereB != null &&
                state.bookingAt(venue.id, cell.date, cell.minute + grid.stepMinutes) == hereB
            // Branch order sets priority: a held booking hides any basket entry, and both hide
            // free or alertable states.
            val model = when {
                hereB != null -> {
                    held = true
                    // A booking marked for dropping loses its court label, and tapping it again
                    // toggles the drop back.
                    val dropped = state.basket.isDropped(Basket.Drop.Kind.BOOKING, hereB.id)
                    CellModel(
                        look = if (dropped) Look.DROP else Look.HELD,
                        price = if (dropped) null else courtShort(hereB.courtName),
                        stickL = linkedL, stickR = linkedR,
                        tap = { vm.toggleDrop(Basket.Drop.of(hereB, venue.name)) },
                    )
                }
                pending -> {
                    pend = true
                    // The basket itself decides whether this pending hour joins the hours next to
                    // it.
                    val (l, r) = state.basket.joins(venue.id, cell.date, cell.minute)
                    CellModel(Look.PEND, stickL = l, stickR = r, tap = {
                        bookCell(vm, venue, toast, cell)
                    })
                }
                // A free hour that is on sale: its price, and a tap books it.
                cell.state == WeekGrid.CellState.FREE && !isLater(state, venue, cell) ->
                    CellModel(Look.AVAIL, Money.short(cell.pence), tap = {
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
                            val (when_, at) = state.opensOn(venue.id, cell.date)
                            toast.once(
                                "sale|${venue.id}|${cell.date}",
                                "On sale ${IsoDates.label(when_)} at ${Times.toHhMm(at)}: you'll hear if a court is free",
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
                                tap = tap,
                            )
                        } else {
                            // A full hour that is on sale shows this week's price, and tapping it
                            // sets an alert.
                            CellModel(Look.OCC, Money.short(cell.pence), tap = tap)
                        }
                    } else {
                        alert = true
                        // The wait block is looked up only for waiting cells, and sameAlertGroup
                        // uses it to join hours inside that block.
                        val block = if (waiting) state.basket.waitBlockAt(venue.id, cell.date, cell.minute) else null
                        CellModel(
                            look = if (a != null && state.basket.isDropped(Basket.Drop.Kind.ALERT, a.group ?: a.id)) Look.DROP else Look.ALERT,
                            stickL = sameAlertGroup(grid, waiting, block, a, state, venue, cell, cell.minute - grid.stepMinutes),
                            stickR = sameAlertGroup(grid, waiting, block, a, state, venue, cell, cell.minute + grid.stepMinutes),
                            tap = tap,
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

/** Whether the alertable cell at [row] in the same column belongs to the same wait block or
 * alert group, so that the two cells are drawn joined. */
private fun sameAlertGroup(
    grid: WeekGrid, pend: Boolean, block: Basket.WaitBlock?, a: Alert?,
    state: CourtsUiState, venue: Venue, cell: WeekGrid.Cell, row: Int,
): Boolean = grid.rows.firstOrNull { it.minute == row }
    ?.cells?.firstOrNull { it.date == cell.date }
    ?.takeIf { isAlertable(state, venue, it) } != null &&
    if (pend) (block ?: return false).contains(row)
    else state.alertAt(venue.id, cell.date, row)?.group == (a?.group ?: return false)
