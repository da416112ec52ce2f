package app.dorvoro.domain

/**
 * A booking at a venue. The reference is the venue's own, when it gave one.
 */
data class Booking(
    val id: String,
    val venueId: String,
    val date: String,           // YYYY-MM-DD in Europe/London
    val start: Int,             // minutes after local midnight
    val end: Int,
    val courtName: String,
    val reference: String? = null,
    /** Some venues hand you a gate code with the booking - carry it forward. */
    val gatePin: String? = null,
    val status: BookingStatus = BookingStatus.CONFIRMED,
)
