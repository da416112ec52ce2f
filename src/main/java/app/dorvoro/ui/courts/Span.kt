package app.dorvoro.ui.courts

/** A merged span: minutes `[from, to)` sharing one cell. */
internal class Span(val from: Int, val to: Int, val court: Boolean, val cell: CellModel) {
    /**
     * End is exclusive: from 3, to 5 covers 3 and 4, not 5.
     */
    fun covers(minute: Int) = minute in from..<to
}
