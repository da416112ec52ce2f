package app.dorvoro.ui.courts

/** Horizontal layout: the [left] offset plus each column's [x] position and [w] width. */
internal class Columns(
    val left: Float,
    val x: FloatArray,
    val w: FloatArray,
)
