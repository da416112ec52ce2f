package app.dorvoro.data

/**
 * Database path builders: user docs at `users/{uid}` with a `bookings`/`alerts` subcollection each.
 */
object Paths {
    const val USERS = "users"
    const val VENUES = "venues"
    const val BOOKINGS = "bookings"
    const val ALERTS = "alerts"

    /**
     * The uid is inserted as given; a slash in it would add extra path segments.
     */
    fun user(uid: String): String = "$USERS/$uid"

    fun bookings(uid: String): String = "${user(uid)}/$BOOKINGS"

    fun booking(
        uid: String,
        bookingId: String,
    ): String = "${bookings(uid)}/$bookingId"

    fun alerts(uid: String): String = "${user(uid)}/$ALERTS"

    fun alert(
        uid: String,
        alertId: String,
    ): String = "${alerts(uid)}/$alertId"

    /** Subcollections that belong to a user */
    val userSubcollections = listOf(BOOKINGS, ALERTS)
}
