package app.dorvoro.ui.courts

/** A run of [rows] in column [col]; [centre] is the middle of the run. */
internal data class Block(
    val col: Int,
    val rows: IntRange,
) {
    /**
     * Measured in row edges, so rows 2..4 give (2+4+1)/2 = 3.5.
     */
    val centre: Float get() = (rows.first + rows.last + 1) / 2f
}
