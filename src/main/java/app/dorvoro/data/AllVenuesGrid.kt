package app.dorvoro.data

data class AllVenuesGrid(
    val rows: List<Row>,
) {
    data class Row(
        val minute: Int,
        val cells: List<Cell>,
    ) {
        /**
         * True when any date in this row has at least one free venue.
         */
        val anyFree: Boolean get() = cells.any { it.freeVenues.isNotEmpty() }
    }

    data class Cell(
        val date: String,
        val minute: Int,
        val freeVenues: List<String>,
        val past: Boolean,
    )

    companion object {
        // Merges per-venue week grids into one grid that lists, for each time slot and date, the venues that are free.
        fun build(dates: List<String>, grids: List<Pair<String, WeekGrid>>): AllVenuesGrid {
            // Union of every venue's slot times, ascending, so a time offered by only one venue
            // still gets a row.
            val minutes = grids.flatMap { (_, g) -> g.rows.map { it.minute } }.distinct().sorted()
            val venueRowsByMinute = grids.map { (venue, g) -> venue to g.rows.associateBy { it.minute } }

            val rows = minutes.map { minute ->
                val cells = dates.mapIndexed { colIdx, date ->
                    val cellsPerVenue = venueRowsByMinute.mapNotNull { (venue, byMin) ->
                        val row = byMin[minute] ?: return@mapNotNull null
                        // Venue grids are matched to dates by column position, so each WeekGrid's
                        // cells must follow the same order as dates; a venue with fewer columns
                        // simply drops out of the later dates.
                        val cell = row.cells.getOrNull(colIdx) ?: return@mapNotNull null
                        venue to cell
                    }
                    val freeVenues = cellsPerVenue
                        .filter { (_, c) -> c.state == WeekGrid.CellState.FREE }
                        .map { (v, _) -> v }
                    // A slot counts as past only when at least one venue has it and every venue marks it past.
                    val allPast = cellsPerVenue.isNotEmpty() && cellsPerVenue.all { (_, c) -> c.state == WeekGrid.CellState.PAST }
                    // A slot no venue has yields no free venues and past = false.
                    Cell(date, minute, freeVenues, allPast)
                }
                Row(minute, cells)
            }
            return AllVenuesGrid(rows)
        }
    }
}
