package app.dorvoro.data

/**
 * One of the user's own bookings for a day, as reported by the venue grid.
 */
data class BookedSession(
    val guid: String,
    val courtId: String,
    val courtName: String,
    val date: String,
    val start: Int,
    val end: Int,
)
