/*
 * Fixed Compose colors for the availability grid's cell borders, price text, occupied cells,
 * gradient stops and drop accents. Each value is built once, on first use of the object, and is
 * then shared by every reader.
 */
package app.dorvoro.ui.theme

import androidx.compose.ui.graphics.Color

/** Availability grid cell colors. */
object Cells {
    /** Dashed border. */
    val dashBorder = Color(0x213C3C43)
    /**
     * Further border colors, kept apart from the dashed one.
     */
    val laterBorder = Color(0x383C3C43)
    val availBorder = Color(0x403C3C43)
    /** Price text. */
    val price = Color(0xFF8E8E93)
    /** Occupied fill / content. */
    val occ = Color(0x1F3C3C43)
    val occText = Color(0x4D3C3C43)

    /** Gradient stops. */
    val pend: List<Color> = listOf(Color(0xFF2A64F5), Color(0xFF0B3B8C))
    val held: List<Color> = listOf(Color(0xFFB026F5), Color(0xFF5E1491))
    val alert: List<Color> = listOf(Color(0xFFFF9F0A), Color(0xFFFF3B30))

    val drop: Color = Color(0xFFE5392F)
    val dropTint: Color = Color(0xFFFFE7E6)
}
