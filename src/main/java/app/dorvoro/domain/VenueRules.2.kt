package app.dorvoro.domain

import kotlinx.serialization.Serializable

/**
 * Booking rules read for a venue. Each field is null when it was not read.
 */
@Serializable
data class VenueRules(
    val windowDays: Int? = null,
    val windowMinute: Int? = null,
    val minMinutes: Int? = null,
    val maxMinutes: Int? = null,
)

/** Fold [rules] into a [Venue], leaving any field that was not read as-is. */
fun Venue.withRules(rules: VenueRules?): Venue {
    /**
     * A null rules object leaves the venue unchanged, the same as a rules object whose fields are
     * all null.
     */
    if (rules == null) return this
    return copy(
        windowDays = rules.windowDays ?: windowDays,
        bookingWindowMinute = rules.windowMinute ?: bookingWindowMinute,
        minBookingMinutes = rules.minMinutes ?: minBookingMinutes,
        maxBookingMinutes = rules.maxMinutes ?: maxBookingMinutes,
    )
}
