package app.dorvoro.data

import app.dorvoro.domain.BookingLinks
import app.dorvoro.domain.IsoDates
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Reads the user's own bookings from a day of the venue grid.
 */
object BookedSessions {

    /** Session category that marks the user's own bookings. */
    const val CATEGORY_BOOKED = 1000

    /**
     * `GetVenueSessions`, a day at a time.
     */
    fun url(slug: String, date: String): String {
        // A bad date fails fast with IllegalArgumentException before any request is built.
        require(IsoDates.isValid(date)) { "not an ISO date: $date" }
        // The slug is escaped as one path segment so it cannot add extra path parts.
        val seg = BookingLinks.encodeSegment(slug)
        return "${BookingLinks.CLUBSPARK_BASE}/v0/VenueBooking/$seg/" +
            "GetVenueSessions?resourceID=&startDate=$date&endDate=$date&roleId="
    }

    /** The sessions the user holds, or null for a body that is not the grid shape. */
    fun parse(json: String): List<BookedSession>? {
        // Unparseable text and a top-level value that is not an object both give null, which is
        // kept distinct from an empty list meaning a valid grid with no bookings.
        val body = try {
            Json.parseToJsonElement(json)
        } catch (_: IllegalArgumentException) {
            return null
        } as? JsonObject ?: return null
        val resources = body["Resources"] as? JsonArray ?: return null

        val out = mutableListOf<BookedSession>()
        for (r in resources) {
            val res = r as? JsonObject ?: continue
            val courtId = res.str("ID") ?: continue
            val courtName = res.str("Name") ?: courtId
            for (d in res.arr("Days")) {
                val day = d as? JsonObject ?: continue
                // Only the date part of the timestamp is kept.
                val date = day.str("Date")?.take(10)?.takeIf { IsoDates.isValid(it) } ?: continue
                for (s in day.arr("Sessions")) {
                    val session = s as? JsonObject ?: continue
                    // Only sessions in the booked category belong to the user.
                    if (session.int("Category") != CATEGORY_BOOKED) continue
                    val guid = session.str("ID") ?: continue
                    // An ID that does not have the GUID shape is skipped rather than stored.
                    if (!BookingLinks.isGuid(guid)) continue
                    val start = session.int("StartTime") ?: continue
                    val end = session.int("EndTime") ?: continue
                    // Sessions of zero or negative length are dropped, so every kept session
                    // covers at least one minute.
                    if (end <= start) continue
                    out += BookedSession(guid, courtId, courtName, date, start, end)
                }
            }
        }
        return out
    }

    /** Which of [sessions] covers this half hour. [minute] is minutes since midnight. */
    fun covering(sessions: List<BookedSession>, courtId: String, date: String, minute: Int): BookedSession? =
        sessions.firstOrNull { it.courtId == courtId && it.date == date && minute >= it.start && minute < it.end }

    // --- tolerant JSON navigation: an absent or mistyped field reads as null or empty ---

    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * A missing or mistyped array reads as empty, so the loops above simply skip it.
     */
    private fun JsonObject.arr(key: String): JsonArray = this[key] as? JsonArray ?: JsonArray(emptyList())

    private fun JsonObject.int(key: String): Int? {
        val p = this[key] as? JsonPrimitive ?: return null
        // A number is tried as an int first, then as a double truncated toward zero (600.0 gives
        // 600), then as numeric text ("600" gives 600); anything else gives null.
        return p.intOrNull ?: p.doubleOrNull?.toInt() ?: p.content.toIntOrNull()
    }
}
