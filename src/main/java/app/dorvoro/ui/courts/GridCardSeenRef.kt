/*
 * Wraps a blank flag and a shown animation as a function object that recomputes seen(blank, shown)
 * on every call.
 */
package app.dorvoro.ui.courts

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class SeenRef(
        private val blank: Boolean,
        private val shown: Animatable<Float, AnimationVector1D>,
    ) : () -> Float {
        override fun invoke(): Float = seen(blank, shown)
    }
