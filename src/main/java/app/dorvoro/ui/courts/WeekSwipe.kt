package app.dorvoro.ui.courts

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Week swipe: the drag offset, the week the swipe is anchored at and the
 * width of one week step. Cells are positioned through shift/x.
 */
internal class WeekSwipe(week: Int) {
    val offset = Animatable(0f)
    /**
     * The week the current offset is measured from; other weeks are placed by their distance from
     * it.
     */
    var anchor by mutableIntStateOf(week)
    /**
     * Zero until measured, which collapses every x to shift(week).
     */
    var step by mutableFloatStateOf(0f)

    /** Shift of [week]'s columns: zero at rest, else the offset plus the
     *  week's distance from [anchor] in steps, so x(week, k) =
     *  shift(week) + k*step follows the moving grid. */
    fun shift(week: Int): Float =
        if (offset.value == 0f) 0f else offset.value + (week - anchor) * step
    /**
     * With offset -40, anchor 5 and step 100, x(6, 2) = -40 + 100 + 200 = 260.
     */
    fun x(week: Int, k: Int): Float = shift(week) + k * step
}
