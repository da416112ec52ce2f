package app.dorvoro.data

/** A booking as ClubSpark lists it. */
data class ListedBooking(
    val guid: String,
    val date: String,
    val start: Int,
    val end: Int,
    val court: String,
    /** The row's PIN, if it has one */
    val pin: String?,
)
