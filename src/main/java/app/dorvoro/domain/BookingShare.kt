package app.dorvoro.domain

/**
 * A booking rendered to be shared: as a message or as a calendar file.
 */
object BookingShare {
    const val ICS_TYPE = "text/calendar"

    /** Subject line for a shared booking. */
    const val SUBJECT = "Tennis booking"

    fun text(booking: Booking, venueName: String): String = listOfNotNull(
        "🎾 Tennis — ${IsoDates.label(booking.date)}, ${Times.toHhMm(booking.start)}–${Times.toHhMm(booking.end)}",
        "📍 $venueName · ${booking.courtName}",
        booking.gatePin?.takeIf { it.isNotBlank() }?.let { "🔒 Gate PIN $it" },
    ).joinToString("\n")

    /** A one-event iCalendar document for the booking, in Europe/London time. */
    fun ics(booking: Booking, venueName: String): String {
        // iCalendar dates take no hyphens: "2024-06-01" becomes "20240601", with "THHMM00"
        // appended for the time.
        val day = booking.date.replace("-", "")
        // RFC 5545 requires CRLF line endings, so the lines are joined with "\r\n" and not "\n".
        return listOf(
            "BEGIN:VCALENDAR",
            "VERSION:2.0",
            "PRODID:-//Court Bot//EN",
            "BEGIN:VEVENT",
            "UID:${booking.id.filter { it.isLetterOrDigit() || it == '_' }}@dorvoro",
            "DTSTART;TZID=Europe/London:${day}T${hhmmss(booking.start)}",
            "DTEND;TZID=Europe/London:${day}T${hhmmss(booking.end)}",
            "SUMMARY:${escape("Tennis · ${booking.courtName}")}",
            "LOCATION:${escape(venueName)}",
            "DESCRIPTION:${escape(text(booking, venueName))}",
            "END:VEVENT",
            "END:VCALENDAR",
        ).joinToString("\r\n")
    }

    fun icsFileName(booking: Booking): String =
        "tennis-${booking.date}-${Times.toHhMm(booking.start).replace(":", "")}.ics"

    private fun hhmmss(minute: Int): String =
        Times.toHhMm(minute).replace(":", "") + "00"

    /** Escapes an iCalendar text value. */
    private fun escape(value: String): String =
        value.replace("\\", "\\\\")
            .replace(";", "\\;")
            .replace(",", "\\,")
            .replace("\n", "\\n")
}
