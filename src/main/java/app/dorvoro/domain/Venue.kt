package app.dorvoro.domain

/** A sports venue Dorvoro can search. */
data class Venue(
    val id: String,
    val name: String,
    val system: BookingSystem = BookingSystem.CLUBSPARK,
    val slug: String = id,
    // Location.
    val lat: Double? = null,
    val lng: Double? = null,
    val indoor: Boolean = false,
    val floodlit: Boolean = false,
    val address: String? = null,
    val town: String? = null,
    val postcode: String? = null,
    // Facilities.
    val courtCount: Int? = null,
    val surfaces: List<String> = emptyList(),
    val refundWindowHours: Int? = null,
    // Opening hours.
    val openFrom: Int? = null,          // opening hour
    val openTo: Int? = null,            // closing hour
    // Booking window — how many days ahead courts release, and the minute of the release time.
    val bookingWindowDays: Int? = null,
    val bookingWindowMinute: Int = 0,   // minute of the release time
    // Booking rules — the min/max session length.
    val minBookingMinutes: Int? = null,
    val maxBookingMinutes: Int? = null
) {
    /**
     * Numbers are read through Number, so Int, Long or Double values all convert; toInt truncates,
     * so 1.9 becomes 1.
     */
    companion object {
        /** Rebuild from a map. Returns null if the id or name is missing. */
        fun fromMap(data: Map<String, Any?>): Venue? {
            // Any non-String id, such as a number, yields null just as a missing one does.
            val id = data["id"] as? String ?: return null
            // A present id does not save the venue; a missing or non-String name still returns
            // null.
            val name = data["name"] as? String ?: return null
            // Optional fields never reject the map: a missing or wrongly typed value falls back to
            // null, false, an empty list or the constructor default. An unknown "system" name is
            // caught and becomes CLUBSPARK instead of throwing.
            return Venue(
                id = id,
                name = name,
                system = (data["system"] as? String)
                    ?.let { runCatching { BookingSystem.valueOf(it) }.getOrNull() }
                    ?: BookingSystem.CLUBSPARK,
                slug = data["slug"] as? String ?: id,
                lat = (data["lat"] as? Number)?.toDouble(),
                lng = (data["lng"] as? Number)?.toDouble(),
                indoor = data["indoor"] == true,
                floodlit = data["floodlit"] == true,
                address = data["address"] as? String,
                town = data["town"] as? String,
                postcode = data["postcode"] as? String,
                courtCount = (data["courtCount"] as? Number)?.toInt(),
                surfaces = (data["surfaces"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                refundWindowHours = (data["refundWindowHours"] as? Number)?.toInt(),
                openFrom = (data["openFrom"] as? Number)?.toInt(),
                openTo = (data["openTo"] as? Number)?.toInt(),
                bookingWindowDays = (data["bookingWindowDays"] as? Number)?.toInt(),
                bookingWindowMinute = (data["bookingWindowMinute"] as? Number)?.toInt() ?: 0,
                // Non-positive lengths are treated as unknown.
                minBookingMinutes = (data["minBookingMinutes"] as? Number)?.toInt()?.takeIf { it > 0 },
                maxBookingMinutes = (data["maxBookingMinutes"] as? Number)?.toInt()?.takeIf { it > 0 }
            )
        }
    }
}
