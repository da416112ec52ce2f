package app.dorvoro.domain

/**
 * Builds links to a court's own booking page, from the venue slug.
 */
object BookingLinks {
    // The system property dorvoro.clubspark points this at a local stand-in; unset, the real site.
    val CLUBSPARK_BASE = System.getProperty("dorvoro.clubspark") ?: "https://clubspark.lta.org.uk"

    /** The booking page for a bookable venue, or null when there isn't one to show. */
    fun bookingPage(venue: Venue, date: String): String? =
        when (venue.system) {
            BookingSystem.CLUBSPARK -> clubSpark(venue.slug, date)
            // No per-venue booking URL for this system.
            BookingSystem.FLOW -> null
        }

    /**
     * ClubSpark's book-by-date page for [date], opened as a guest.
     */
    fun clubSpark(slug: String, date: String): String {
        // The date goes into the link unencoded, so it must be a valid ISO date.
        require(IsoDates.isValid(date)) { "not an ISO date: $date" }
        return "$CLUBSPARK_BASE/${encodeSegment(slug)}/Booking/BookByDate#?date=$date&role=guest"
    }

    /**
     * A pick's own checkout, when the court and slot name everything it needs.
     *
     * The resource group falls back to the venue GUID and vice versa, and every
     * id is checked to be GUID-shaped before it is put into the URL. Null when
     * something is missing or not GUID-shaped.
     */
    fun clubSparkSlot(
        slug: String,
        date: String,
        court: Court,
        slot: Slot,
        venueGuid: String?,
    ): String? {
        require(IsoDates.isValid(date)) { "not an ISO date: $date" }
        val sessionId = slot.sessionId ?: return null
        val groupId = court.groupId ?: venueGuid ?: return null
        // The GUID fills in for a missing group and the group for a missing GUID, so one of the
        // two is enough; with neither there is no link.
        val venueId = venueGuid ?: groupId
        // Every id is checked before it goes into the query string unencoded, so a value with '&'
        // or '#' cannot add or change parameters.
        if (!listOf(court.id, sessionId, groupId, venueId).all(::isGuid)) return null

        return "$CLUBSPARK_BASE/${encodeSegment(slug)}/Booking/Book" +
            "?Contacts%5B0%5D.IsPrimary=true&Contacts%5B0%5D.IsJunior=false&Contacts%5B0%5D.IsPlayer=true" +
            "&ResourceID=${court.id}&Date=$date&SessionID=$sessionId&StartTime=${slot.start}&EndTime=${slot.end}" +
            "&Category=0&SubCategory=${slot.subCategory}&VenueID=$venueId&ResourceGroupID=$groupId"
    }

    /**
     * Same, but degrades to the venue's booking page when the pick can't be
     * built.
     */
    fun forSlot(
        slug: String,
        date: String,
        court: Court?,
        slot: Slot?,
        venueGuid: String?,
    ): String =
        if (court != null && slot != null) clubSparkSlot(slug, date, court, slot, venueGuid)
            ?: clubSpark(slug, date)
        else clubSpark(slug, date)


    /**
     * The booking details page for a booking [guid]. Null when [guid] is not
     * GUID-shaped.
     */
    fun bookingDetails(slug: String, guid: String): String? =
        guid.takeIf(::isGuid)?.let { "$CLUBSPARK_BASE/${encodeSegment(slug)}/Booking/SessionBookingDetails/$it" }

    /**
     * Whether [s] is GUID-shaped: 1 to 64 characters, each a hex digit or a hyphen.
     */
    internal fun isGuid(s: String): Boolean =
        s.isNotEmpty() && s.length <= 64 && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' || it == '-' }

    /** A host we actually serve links for - clubspark.lta.org.uk / clubspark.co.uk. */
    fun isVenueHost(host: String?): Boolean =
        host != null &&
            (host == "clubspark.lta.org.uk" || host.endsWith(".clubspark.lta.org.uk") ||
                host == "clubspark.co.uk" || host.endsWith(".clubspark.co.uk"))

    /** Percent-encode a venue slug for use in a URL path segment. */
    internal fun encodeSegment(s: String): String =
        buildString(s.length + 8) {
            s.forEach { ch ->
                when {
                    ch.isLetterOrDigit() && ch.code < 128 -> append(ch)
                    // This range holds only '-'. These four marks and ASCII letters and digits are
                    // the unreserved URL characters, kept as they are.
                    ch in '-' .. '-' || ch == '.' || ch == '_' || ch == '~' -> append(ch)
                    else -> {
                        // Anything else is encoded as UTF-8 bytes, each written as %XX; for
                        // example, a space becomes %20 and 'é' becomes %C3%A9.
                        ch.toString().encodeToByteArray().forEach { byte ->
                            append('%')
                            val v = byte.toInt() and 0xFF
                            // OR-ing with 0x100 always gives three hex digits, so dropping the
                            // first leaves two with any leading zero kept; for example, 0x0A gives
                            // "10a", which becomes "0A".
                            val hex = Integer.toHexString(0x100 or v).substring(1).uppercase()
                            append(hex)
                        }
                    }
                }
            }
        }
}
