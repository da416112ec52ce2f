package app.dorvoro.domain

/**
 * Deep links into the app.
 *
 * Links point at the public web app host; [parse] also accepts the `dorvoro://` custom scheme.
 */
object DeepLinks {
    /** The host in produced links. */
    const val HOST = "court-bot-public.web.app"
    private const val BASE = "https://$HOST"

    /**
     * Link to a venue, optionally on a given day. [date] null = the venue's own day picker.
     *
     * Ids that could change the link's structure are rejected rather than encoded.
     */
    fun venue(venueId: String, date: String? = null): String {
        require(isSafeId(venueId)) { "venue id cannot go in a link: $venueId" }
        return if (date == null) {
            "$BASE/v/$venueId"
        } else {
            require(IsoDates.isValid(date)) { "not an ISO date: $date" }
            "$BASE/v/$venueId?date=$date"
        }
    }

    /**
     * What a tapped link should navigate to. Null = not one of ours, let it open as a URL.
     *
     * Accepts both the web host and the custom scheme.
     */
    fun parse(url: String): Target? {
        val rest = when {
            url.startsWith("$BASE/") -> url.removePrefix("$BASE/")
            url.startsWith("dorvoro://") -> url.removePrefix("dorvoro://")
            else -> return null
        }
            .substringBefore('#')
        val path = rest
            .substringBefore('?')
            .trimEnd('/')
        val query = rest.substringAfter('?', "")
        if (path == "bookings") return Target.Bookings
        val parts = path.split('/')
        if (parts.size != 2 || parts[0] != "v" || !isSafeId(parts[1])) return null
        // A malformed ?date= drops to the day picker rather than dropping the whole link.
        val date = query.split('&').firstOrNull { it.startsWith("date=") }?.removePrefix("date=")
            ?.takeIf { IsoDates.isValid(it) }
        return Target.VenueDay(parts[1], date)
    }

    /** Non-empty, at most 200 chars, not `.`/`..`, and only ASCII letters, digits, `-` and `.`. */
    private fun isSafeId(id: String): Boolean =
        id.isNotEmpty() && id.length <= 200 && id != "." && id != ".." &&
            id.all { (it.isLetterOrDigit() && it < '\u0080') || it == '-' || it == '.' }

    sealed interface Target {
        data object Bookings : Target
        data class VenueDay(val venueId: String, val date: String?) : Target
    }
}
