package app.dorvoro.ui

import kotlin.comparisons.compareValues

/** Orders bookings by their start, earliest first. */
class BookingsPageComparator<T> : Comparator<T> {
    /**
     * Relies on startOf being callable on any T and returning a comparable value.
     */
    override fun compare(left: T, right: T): Int = compareValues(left.startOf(), right.startOf())
}
