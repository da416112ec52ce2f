package app.dorvoro.data

import app.dorvoro.domain.VenueRules
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One venue's facility settings: the booking interval, the minute of the day
 * new slots drop, and the per-role booking limits. [rules] derives the booking
 * window from them.
 */
data class SettingsAnswer(
    val authenticated: Boolean,
    val coach: Boolean,
    val interval: Int?,
    val drop: Int?,
    val roles: List<SettingsRole>,
) {
    /**
     * Booking window from the role with the longest horizon, tie-break the
     * larger max; roles that can book are preferred when there are any. Role
     * min/max are counted in intervals and multiplied by [interval].
     * Null when unauthenticated or when no role has a usable horizon.
     */
    fun rules(): VenueRules? {
        if (!authenticated) return null
        // A null or negative horizon drops the role entirely, so a role with zero days still
        // counts.
        val working = roles.filter { (it.days ?: -1) >= 0 }
        val basis = working.filter { it.canBook }.ifEmpty { working }
        // Ties on days go to the larger max, with a null max treated as zero; an empty basis
        // yields null.
        val role = basis.maxWithOrNull(compareBy({ it.days }, { it.max ?: 0 })) ?: return null
        // A zero or negative interval disables both min and max, since they cannot be scaled.
        val interval = interval?.takeIf { it > 0 }
        // For example, max 4 at interval 30 gives maxMinutes 120; a drop outside 0 to 1439
        // becomes null.
        return VenueRules(
            windowDays = role.days ?: return null,
            windowMinute = drop?.takeIf { it in 0 until MINUTES_PER_DAY },
            minMinutes = interval?.let { i -> role.min?.takeIf { it > 0 }?.let { it * i } },
            maxMinutes = interval?.let { i -> role.max?.takeIf { it > 0 }?.let { it * i } },
            role = role.name,
        )
    }

    fun encode(): String = buildJsonObject {
        put("authenticated", authenticated)
        put("coach", coach)
        // Null interval, drop, days, min and max are omitted from the JSON rather than written as
        // null.
        interval?.let { put("interval", it) }
        drop?.let { put("drop", it) }
        put(
            "roles",
            buildJsonArray {
                for (r in roles) {
                    add(
                        buildJsonObject {
                            put("name", r.name)
                            r.days?.let { put("days", it) }
                            r.min?.let { put("min", it) }
                            r.max?.let { put("max", it) }
                            put("canBook", r.canBook)
                        },
                    )
                }
            },
        )
    }.toString()

    private companion object {
        const val MINUTES_PER_DAY: Int = 24 * 60
    }
}
