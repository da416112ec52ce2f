package app.dorvoro.ui

import kotlin.comparisons.compareValues

/** Orders pairs by their second value, ascending, with nulls last. */
class VenuesSheetComparator<T> : Comparator<T> {
    /**
     * A null second is read as MAX_VALUE so it sorts after every real number; the unchecked cast
     * fails for non-pair items.
     */
    override fun compare(left: T, right: T): Int =
        compareValues(
            (left as Pair<*, Double?>).second ?: Double.MAX_VALUE,
            (right as Pair<*, Double?>).second ?: Double.MAX_VALUE
        )
}
