package app.dorvoro.ui.courts

/**
 * Holds the last tapped cell until the rows it was tapped on are replaced,
 * then works out how the tapped cell's run of joined active cells settled.
 * A tap whose cell look did not change clears the last settle.
 */
internal class TapLog {
    /**
     * Result of the most recent settle, returned again on every call until a new tap settles or
     * the week changes.
     */
    private var last: Settling? = null
    private var pending: Tap? = null
    /**
     * Starts at -1 so the first settle call always records the week and clears state.
     */
    private var week = -1

    fun tapped(rows: List<RowModel>, row: Int, col: Int, cell: CellModel) {
        pending = Tap(rows, row, col, cell)
    }

    fun settle(rows: List<RowModel>?, week: Int): Settling? {
        /** The run of joined cells around [i], or null when that cell is not active. */
        fun runAt(list: List<CellModel?>, i: Int): IntRange? {
            if (list.getOrNull(i)?.look?.act != true) return null
            var start = i
            while (start > 0) {
                val model = list[start]
                if (model == null || !model.joinUp) break
                start--
            }
            var end = i
            while (end < list.lastIndex) {
                val model = list[end]
                if (model == null || !model.joinDown) break
                end++
            }
            return start..end
        }

        // A week change drops any pending tap, since its row and column refer to the old week's
        // grid.
        if (week != this.week) {
            this.week = week
            pending = null
            last = null
        }
        val tap = pending ?: return last
        // Wait until the rows were replaced by a same-sized new snapshot.
        if (rows == null || rows === tap.rows || rows.size != tap.rows.size) return last
        pending = null

        val cells = rows.map { it.cells.getOrNull(tap.col) }
        // Unchanged look means the tap had no visible effect, so no settle is reported.
        if (cells.getOrNull(tap.row)?.look == tap.cell.look) {
            last = null
            return null
        }
        val nowAct = cells.getOrNull(tap.row)?.look?.act == true
        // Checks joins on both the new and the tapped cell, so a join that existed only before the
        // tap still finds the neighbouring run.
        val up = if (cells.getOrNull(tap.row)?.joinUp == true || tap.cell.joinUp) runAt(cells, tap.row - 1) else null
        val down = if (cells.getOrNull(tap.row)?.joinDown == true || tap.cell.joinDown) runAt(cells, tap.row + 1) else null

        val settle = when {
            // Active now and before is a bounce; newly active grows into its run.
            nowAct -> if (tap.cell.look.act) Settle.BOUNCE else Settle.GROW
            (up == null) != (down == null) -> Settle.SHRINK
            else -> Settle.BOUNCE
        }
        // When both neighbours stay joined after a deactivation, the longer run is used, e.g. runs
        // of 3 and 2 give the 3-cell run.
        val run = when {
            settle == Settle.SHRINK -> up ?: down
            nowAct -> runAt(cells, tap.row)
            else -> listOfNotNull(up, down).maxByOrNull { it.count() }
        }

        // A single-cell grow or bounce run falls back to a bounce on the tapped row alone.
        val settling = if (run != null && (settle == Settle.SHRINK || run.count() >= 2)) {
            Settling(settle, rows, tap.col, tap.row, run, if (settle == Settle.GROW) tap.cell else null)
        } else {
            Settling(Settle.BOUNCE, rows, tap.col, tap.row, tap.row..tap.row, null)
        }
        last = settling
        return settling
    }

    private class Tap(val rows: List<RowModel>, val row: Int, val col: Int, val cell: CellModel)
}
