package app.dorvoro.domain

/**
 * The booking rules within which a request is satisfiable: how far ahead a court can be booked
 * and how long it can be held. `null` marks a value as unknown.
 */
data class VenueRules(
    val windowDays: Int,
    val windowMinute: Int?,
    val minMinutes: Int?,
    val maxMinutes: Int?,
    val role: String
)
