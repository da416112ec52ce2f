package app.dorvoro.data

import app.dorvoro.domain.IsoDates

/**
 * How long a fetched day counts as fresh before the next refresh is allowed.
 *
 * Before the day goes on sale, the refresh waits until sale opens (at most a day). After that it is
 * driven by date tier alone.
 */
object AvailabilityFreshness {

    /** Longest wait before sale opens. */
    const val BEFORE_SALE_MAX_MS: Long = 24 * 60 * 60 * 1000L

    /** Today and tomorrow count as soon. */
    const val SOON_MS: Long = 3 * 60 * 1000

    /** Anything further out counts as later. */
    const val LATER_MS: Long = 10 * 60 * 1000

    /**
     * The next-fetch-allowed timestamp for a day the app fetched for [date] at [fetchedAt].
     *
     * If [opensAt] is still ahead, returns the earlier of [opensAt] and [fetchedAt] + [BEFORE_SALE_MAX_MS].
     * Otherwise adds [SOON_MS] for days at most one day after [today], and [LATER_MS] for the rest.
     */
    fun expiresAt(fetchedAt: Long, today: String, date: String, opensAt: Long?): Long {
        // The before-sale wait applies only while the fetch happened before sale opened; once on
        // sale, opensAt is ignored.
        if (opensAt != null && fetchedAt < opensAt) {
            // Fetched at 0 with sale opening 30 hours later, the next refresh is allowed after 24
            // hours, not 30.
            return minOf(opensAt, fetchedAt + BEFORE_SALE_MAX_MS)
        }
        // Past dates give a gap of zero or less and so also use the three-minute tier.
        val tier = if (IsoDates.daysBetween(today, date) <= 1) SOON_MS else LATER_MS
        return fetchedAt + tier
    }
}
