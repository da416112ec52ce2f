package app.dorvoro.ui.courts

/** The archetype a cell wears. */
internal enum class Look {
    DASH,
    AVAIL,
    OCC,
    PEND,
    HELD,
    ALERT,
    LATER,
    DROP;

    /**
     * True for the looks that mark an action on the cell.
     */
    val act: Boolean get() = this == PEND || this == HELD || this == ALERT || this == DROP
}
