package app.dorvoro.data

/**
 * The slot ClubSpark itself says was booked. `date` is ISO, the time is minutes-of-day, the court
 * is as shown, trimmed. `pin` is read only from pin groups dated this date or carrying no date.
 */
data class ConfirmedBooking(
    val guid: String,
    val date: String,
    val start: Int,
    val end: Int,
    val court: String,
    val pin: String?,
)
