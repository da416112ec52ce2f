package app.dorvoro.ui.theme

import androidx.compose.ui.graphics.Color

/** Text, separator and surface colors. */
object Ink {
    val label = Color.Black
    /**
     * Secondary and tertiary labels share one base color at falling alpha.
     */
    val label2 = Color(0x993C3C43)
    val label3 = Color(0x4D3C3C43)
    /** Lighter hairline separator. */
    val sepSoft = Color(0x1A3C3C43)
    val fill1 = Color(0x1A787880)
    /** Inactive tab icon/label. */
    val tab = Color(0x9E3C3C43)
    val danger = Color(0xFFFF3B30)
    val dangerTint = Color(0xFFFDE8E7)
    val positive = Color(0xFF34C759)
    /**
     * Translucent tint of positive, for use behind positiveText.
     */
    val positiveTint = Color(0x2434C759)
    /** Foreground on the positive tint. */
    val positiveText = Color(0xFF12B76A)
    /**
     * Same color as Cells.laterBorder.
     */
    val unavail = Color(0x383C3C43)
    /** Sheet background. */
    val sheet = Color(0xFFF2F2F0)
}
