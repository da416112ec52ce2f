/*
 * Jumps a settle's clock to its span without animating, so running turns false at once.
 */
package app.dorvoro.ui.courts

internal suspend fun Settling.snapClock() {
    clock.snapTo(span)
}
