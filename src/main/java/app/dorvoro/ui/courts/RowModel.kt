package app.dorvoro.ui.courts

import androidx.compose.ui.graphics.Color

/** One grid row: its minute, its bar colour and its cells. */
internal data class RowModel(val minute: Int, val bar: Color, val cells: List<CellModel>)
