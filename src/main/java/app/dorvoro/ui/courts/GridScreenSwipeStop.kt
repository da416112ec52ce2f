/*
 * Halts the week swipe's offset through its stop call, suspending until that returns.
 */
package app.dorvoro.ui.courts

internal suspend fun WeekSwipe.stop() {
    offset.stop()
}
