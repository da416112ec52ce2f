package app.dorvoro.ui.courts

import app.dorvoro.data.AllVenuesGrid
import app.dorvoro.data.AvailabilityDay
import app.dorvoro.data.WeekGrid
import app.dorvoro.domain.Alert
import app.dorvoro.domain.Basket
import app.dorvoro.domain.Booking
import app.dorvoro.domain.IsoDates
import app.dorvoro.domain.Venue

/**
 * Everything the courts screen renders: the venue directory and wheel, the saved set, the
 * selected venue, its availability for the visible week, the all-venues grid, the pending
 * basket, and the user's bookings and alerts.
 */
data class CourtsUiState(
    val directory: List<Venue> = emptyList(),
    /** The venues shown in the wheel row. */
    val wheel: List<Venue> = emptyList(),
    /** The user's saved venue ids. */
    val savedIds: List<String> = emptyList(),
    /** True once the saved venue ids have been loaded. */
    val savedLoaded: Boolean = false,
    val venue: Venue? = null,
    val today: String = "",
    /** Minutes since midnight — [today] + this is "now". */
    val nowMinute: Int = 0,
    /** Weeks from the current one: the week holding [today] is 0. */
    val week: Int = 0,
    /** The furthest week that can be shown. */
    val lastWeek: Int = 0,
    /** The dates of the visible week. */
    val dates: List<String> = emptyList(),
    /** Iso date of the selected day. */
    val selectedDate: String = "",
    /** Availability grid for the selected venue, or null. */
    val grid: WeekGrid? = null,
    /** Availability grid across venues, or null. */
    val all: AllVenuesGrid? = null,
    /** Day views by (venue id → iso date). */
    val days: Map<String, Map<String, AvailabilityDay>> = emptyMap(),
    val basket: Basket = Basket(),
    /** The user's bookings. */
    val bookings: List<Booking> = emptyList(),
    /** The user's alerts. */
    val alerts: List<Alert> = emptyList(),
    /** The neighbouring week states, or null. */
    val prev: CourtsUiState? = null,
    val next: CourtsUiState? = null,
) {
    /**
     * All mode is defined only by the absence of a selected venue, not by the all-venues grid.
     */
    fun isAll() = venue == null

    /** The loaded day view for one venue and iso date, or null. */
    fun day(venueId: String, date: String): AvailabilityDay? = days[venueId]?.get(date)

    /** Sellable minutes across the loaded days of the selected venue, or of every saved
     *  venue in All mode. Null when no data is loaded for the current selection. */
    fun soldMinutes(): Set<Int>? {
        // When no venue is selected (All mode), the saved venue ids are used. Only those venues
        // are counted, even if other venues have days loaded.
        val venueIds = venue?.let { listOf(it.id) } ?: savedIds
        // Venues with no loaded days add nothing here. They do not force a null result while any
        // other venue has data.
        val loaded = venueIds.flatMap { days[it]?.values ?: emptyList() }
        // Returning null rather than an empty set lets callers tell "nothing loaded yet" apart
        // from "loaded but nothing sellable". An empty saved list in All mode also gives null.
        if (loaded.isEmpty()) return null
        val union = HashSet<Int>()
        loaded.forEach { union.addAll(it.sellable) }
        return union
    }

    /** My booking covering (date, minute) at this venue, or null. */
    fun bookingAt(venueId: String, date: String, minute: Int): Booking? = bookings.firstOrNull {
        // The end minute is exclusive, so a booking from 600 to 660 covers 600 through 659 but not
        // 660. If bookings overlap, the first one in the list wins.
        it.venueId == venueId && it.date == date && minute in it.start until it.end
    }

    /** My alert covering (date, minute) at this venue, or null. */
    fun alertAt(venueId: String, date: String, minute: Int): Alert? =
        alerts.firstOrNull { it.covers(venueId, date, minute) }

    /** The venue's booking window in days: 13 when unknown, clamped to 0..27. */
    fun windowDays(venueId: String): Int =
        (directory.firstOrNull { it.id == venueId }?.bookingWindowDays ?: DEFAULT_WINDOW_DAYS).coerceIn(0, MAX_WINDOW_DAYS)

    /** True once the date's opener has been reached at the venue. */
    fun onSale(venueId: String, date: String): Boolean {
        // With a 13-day window and a window minute of 420, bookings for a date open 13 days
        // earlier at 7:00.
        val (opens, openMinute) = opensOn(venueId, date)
        // Iso dates compare correctly as plain strings, so a date before today has opened. On the
        // opening day itself, it is on sale only from the opening minute onward.
        return opens < today || (opens == today && nowMinute >= openMinute)
    }

    /** The first date at the venue that is not yet on sale. */
    fun nextOnSale(venueId: String): String =
        IsoDates.addDays(today, windowDays(venueId)).let { if (onSale(venueId, it)) IsoDates.addDays(it, 1) else it }

    /** On sale at the selected venue, or in All mode at any saved venue. */
    fun onSale(date: String): Boolean = venue?.let { onSale(it.id, date) }
        ?: savedIds.any { onSale(it, date) }

    /** The iso date and minute of day at which bookings for [date] open at the venue. */
    fun opensOn(venueId: String, date: String): Pair<String, Int> =
        IsoDates.addDays(date, -windowDays(venueId)) to
            (directory.firstOrNull { it.id == venueId }?.bookingWindowMinute ?: 0)
}
