package app.dorvoro.domain

import kotlinx.serialization.Serializable

/**
 * The booking rules within which a request is satisfiable: how far ahead a court can be booked
 * and how long it can be held. `null` marks a value as unknown.
 */
@Serializable
data class VenueRules(
    val windowDays: Int,
    val windowMinute: Int?,
    val minMinutes: Int?,
    val maxMinutes: Int?,
    val role: String
)

/** Fold [rules] into a [Venue], leaving any field that was not read as-is. */
fun Venue.withRules(rules: VenueRules?): Venue {
    /**
     * A null rules object leaves the venue unchanged, the same as a rules object whose fields are
     * all null.
     */
    if (rules == null) return this
    return copy(
        bookingWindowDays = rules.windowDays,
        bookingWindowMinute = rules.windowMinute ?: bookingWindowMinute,
        minBookingMinutes = rules.minMinutes ?: minBookingMinutes,
        maxBookingMinutes = rules.maxMinutes ?: maxBookingMinutes,
    )
}
