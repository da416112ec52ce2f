package app.dorvoro.ui.courts

private const val AHEAD_DAYS = 28
/**
 * With at most 28 days ahead, 27 is the highest zero-based day index.
 */
const val MAX_WINDOW_DAYS = 27
const val DEFAULT_WINDOW_DAYS = 13
