/*
 * Holds an integer, four floats and an optional cubic Bezier easing, which defaults to null.
 */
package app.dorvoro.ui

import androidx.compose.animation.core.CubicBezierEasing

internal class Key(
    val t: Int,
    val ox: Float,
    val oy: Float,
    val sx: Float,
    val sy: Float,
    val ease: CubicBezierEasing? = null,
)
