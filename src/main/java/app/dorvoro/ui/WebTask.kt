package app.dorvoro.ui

import app.dorvoro.domain.Venue
import app.dorvoro.ui.booking.BookingPage

/**
 * What the WebView should do: log in to [loginTo] when it is set,
 * and open each of [pages] in order.
 */
internal data class WebTask(
    val pages: List<BookingPage>,
    val loginTo: Venue? = null,
)
