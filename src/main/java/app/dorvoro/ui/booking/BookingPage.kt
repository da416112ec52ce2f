package app.dorvoro.ui.booking

import app.dorvoro.domain.Booking

/**
 * A page the booking WebView can be asked to open. [cancels] names the
 * booking the page cancels, if any.
 */
data class BookingPage(
    val url: String,
    val title: String,
    val cancels: Booking? = null,
)
