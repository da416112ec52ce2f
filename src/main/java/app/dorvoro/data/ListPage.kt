package app.dorvoro.data

/** One read of the bookings list, with its page count. */
data class ListPage(
    val maxPage: Int,
    val bookings: List<ListedBooking>,
)
