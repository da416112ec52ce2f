package app.dorvoro.domain

import app.dorvoro.data.AvailabilityDay

/** End minute of the slot starting at [minute]: the slot's real end, else `+stepMinutes`. */
internal fun AvailabilityDay.slotEndAfter(minute: Int): Int {
    // The slot's own end is used when a slot starts at this minute; otherwise it is one step
    // later, so with a step of 30, minute 540 ends at 570.
    val known = slots.firstOrNull { it.start == minute }
    return known?.end ?: (minute + stepMinutes)
}
