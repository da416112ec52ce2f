/*
 * Moves the week swipe's offset straight to the given value through its snapTo call.
 */
package app.dorvoro.ui.courts

internal suspend fun WeekSwipe.snap(to: Float) {
    offset.snapTo(to)
}
