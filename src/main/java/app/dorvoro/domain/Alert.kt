package app.dorvoro.domain

/**
 * An alert for a court at a venue in `[fromMinute, toMinute)`.
 */
data class Alert(
    val id: String,
    /** The venue this alert watches. */
    val venueId: String,
    /** The weekdays this alert watches. */
    val weekdays: Set<Int> = emptySet(),
    /** Start and end of the window, in minutes after local midnight. */
    val fromMinute: Int,
    val toMinute: Int,
    val muted: Boolean = false,
    /** The date (`YYYY-MM-DD`) this alert watches, or null when it names none. */
    val date: String? = null,
    /** The name of a set of alerts created together. Null for an alert that stands alone. */
    val group: String? = null,
    /** The number of days in the alert's rolling window, or null when there is none. */
    val windowDays: Int? = null,
    /** The time of day, in minutes after local midnight, for [windowDays]. Null where there is no window. */
    val windowMinute: Int? = null,
) {
    companion object {
        /**
         * Builds the key for one venue, date and start minute, for example "v1_2024-06-01_540".
         */
        fun gridId(venueId: String, date: String, minute: Int): String =
            "${venueId}_${date}_${minute}"
    }

    /**
     * A slot counts only when the venue and date match exactly; an alert with a null date never
     * matches. The end minute is exclusive, so with 600 to 660 minute 659 is covered and 660 is
     * not.
     */
    fun covers(venueId: String, date: String, minute: Int): Boolean =
        this.venueId == venueId &&
            this.date == date &&
            minute in fromMinute until toMinute
}
