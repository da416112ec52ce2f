package app.dorvoro.ui.courts

/**
 * One cell fragment's displayed rectangle: grid rows (fractional), its
 * content inset at each corner, a glyph Y-offset at each end.
 */
internal class Shape(
    val top: Float,
    val bot: Float,
    val rt: Float = 1f,
    val rb: Float = 1f,
    val dyTop: Float = 0f,
    val dyBot: Float = 0f,
    /** Whether the glyph is drawn in this fragment. */
    val glyph: Boolean = true,
)
