package app.dorvoro.domain

enum class BookingStatus {
    /** Confirmed by the venue. */
    CONFIRMED,
    /** Cancelled. */
    CANCELLED,

    /**
     * The status could not be read. It is not a kind of [CONFIRMED].
     */
    UNKNOWN,
}
