package app.dorvoro.ui.courts

/**
 * One slot cell in a court card.
 *
 *  - [text] is the cell's label, when present.
 *  - [joinUp] / [joinDown] say whether the cell joins the adjoining
 *    slots.
 *  - [onTap] is the cell's tap action, if it has one.
 *  - [parts] holds the pieces the cell is made of, if any.
 */
internal data class CellModel(
    val look: Look,
    val text: String? = null,
    val joinUp: Boolean = false,
    val joinDown: Boolean = false,
    val onTap: (() -> Unit)? = null,
    val parts: List<CellModel> = emptyList(),
)
