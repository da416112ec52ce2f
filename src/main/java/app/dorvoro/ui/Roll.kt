package app.dorvoro.ui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.pow

/**
 * Vertical offset of a draggable sheet. Animated settles and finger drags share one y
 * (`shown`), so a grab mid-flight picks up where the settle was.
 */
internal class Roll(private val scope: CoroutineScope) {
    /** Translation in px. `NaN` until first set; [shown] then falls back to [h]. */
    var y by mutableFloatStateOf(Float.NaN)

    /** Resting depth in px; 0 until set. */
    var h by mutableFloatStateOf(0f)

    /** Unshaped finger position (0 = open); [y] is its damped form. */
    private var raw = 0f

    /** Release speed in px per ms, handed over by a dismissing [release]. */
    var fling = 0f

    /** True while a finger holds the sheet. */
    var dragging = false

    private var job: Job? = null

    /**
     * Reads h before the first set, so the first settle starts from the resting depth.
     */
    val shown: Float get() = if (y.isNaN()) h else y

    /**
     * Animate from the shown position to [target], then run [then]. A settle that is
     * cancelled before it finishes does not run [then].
     */
    fun to(target: Float, ms: Int, ease: Easing, then: () -> Unit = {}) {
        // Cancelling first keeps two settles from writing y at once; the cancelled one skips its
        // then.
        job?.cancel()
        val from = shown
        job = scope.launch {
            animate(from, target, animationSpec = tween(ms, easing = ease)) { v, _ -> y = v }
            then()
        }
    }

    /** A touch lands: stop the settle wherever it is and take the finger. */
    fun grab() {
        job?.cancel()
        dragging = true
        // Start from the shown offset, never from an overdragged one.
        raw = max(shown, 0f)
    }

    /**
     * The finger moves. Below zero the overdrag is damped: the offset grows with the
     * 0.7 power of the overdrag measured in [dp].
     */
    fun drag(delta: Float, dp: Float) {
        raw += delta
        // Above zero the finger is followed one to one. Example with dp 3: raw -24 is 8 dp over,
        // 8^0.7 ≈ 4.29, so y ≈ -12.9 px.
        y = if (raw >= 0f) raw else -(dp * (-raw / dp).pow(0.7f))
    }

    /**
     * The finger lets go. Past 30% of [h], or thrown down faster than 0.5 dp per ms, the
     * sheet is dismissed with the release speed kept in [fling]; otherwise it settles back to 0.
     */
    fun release(velocityPxPerS: Float, dp: Float, dismiss: () -> Unit) {
        dragging = false
        // Positive means moving down, matching positive y.
        val down = velocityPxPerS / 1000f / dp  // dp per ms, signed
        // Example with h 1000: y 301 dismisses; y 300 at slow speed settles back.
        if (y > h * 0.3f || down > 0.5f) {
            // At least 0.6 dp per ms, so a slow positional dismiss still leaves briskly.
            fling = max(down, 0.6f) * dp
            dismiss()
            return
        }
        to(0f, 380, EaseSettle)
    }
}
