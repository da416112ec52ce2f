package app.dorvoro.data

import app.dorvoro.domain.Basket
import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingStatus
import kotlin.math.max

/**
 * The sync logic that keeps the app's confirmed bookings aligned with the account. Every function
 * here is pure.
 *
 * The authoritative list is the account's bookings page: it shows what ClubSpark holds and carries
 * the gate PIN. Reconciliation refuses to write on anything it cannot see completely, since
 * claiming that a booking has gone is far more destructive than failing to notice one.
 *
 * - [BookingsList] reads the page the list comes from.
 */
object BookingSync {

    /**
     * The complete set of bookings on a venue, or null when those pages cannot be trusted to be it.
     *
     * Null is not "no bookings".
     */
    fun complete(pages: List<ListPage?>): List<ListedBooking>? {
        val read = pages.filterNotNull()
        if (read.size != pages.size) return null
        // An empty page list has no first page to agree with, so it is treated as unreadable
        // rather than as no bookings.
        val first = read.firstOrNull() ?: return null
        // Every page has to agree on how many pages there are, and all of them must be present.
        if (read.any { it.maxPage != first.maxPage }) return null
        // Pages run from 0 to maxPage, so a maxPage of 2 needs exactly 3 pages; an empty account
        // reports -1, which clamps to 0 and needs its single page.
        if (read.size != max(first.maxPage, 0) + 1) return null

        val seen = HashSet<String>()
        // The same booking can appear on two pages if the list shifts between reads; the first
        // copy wins.
        return read.flatMap { it.bookings }.filter { seen.add(it.guid) }
    }

    /** Reconcile the stored bookings for [venueId] against the complete set the account reports. */
    fun reconcile(
        venueId: String,
        stored: List<Booking>,
        pages: List<ListPage?>,
        today: String,
        nowMinute: Int,
    ): List<Booking> {
        // An incomplete read changes nothing: returning no updates leaves every stored booking as
        // it was.
        val listed = complete(pages) ?: return emptyList()
        val known = stored.filter { it.venueId == venueId }.associateBy { it.id }
        val onServer = listed.mapTo(HashSet()) { it.guid }

        val confirmed = listed.mapNotNull { entry ->
            val fresh = Booking(
                id = entry.guid,
                venueId = venueId,
                date = entry.date,
                start = entry.start,
                end = entry.end,
                courtName = entry.court,
                reference = entry.guid,
                gatePin = entry.pin ?: known[entry.guid]?.gatePin,
                status = BookingStatus.CONFIRMED,
            )
            // Only new or changed bookings are returned, so an unchanged list yields no writes for
            // confirmed entries.
            fresh.takeIf { it != known[entry.guid] }
        }

        // Stored bookings absent from a complete list are candidates for cancellation; already
        // cancelled ones are not reissued.
        val gone = known.values
            .filterNot { it.id in onServer }
            .filter { it.status == BookingStatus.CONFIRMED }
            // Only bookings still ahead are marked cancelled; past ones are expected to leave the
            // upcoming list.
            .filter { it.date > today || (it.date == today && it.start > nowMinute) }
            .map { it.copy(status = BookingStatus.CANCELLED) }

        // The result holds only records to write, not the full set for the venue.
        return confirmed + gone
    }

    /**
     * A booking once the venue has confirmed it. The GUID is both the booking's id and its
     * reference, which is what reconciliation matches by.
     */
    fun fromConfirmation(venueId: String, confirmed: ConfirmedBooking): Booking = Booking(
        id = confirmed.guid,
        venueId = venueId,
        date = confirmed.date,
        start = confirmed.start,
        end = confirmed.end,
        courtName = confirmed.court,
        reference = confirmed.guid,
        gatePin = confirmed.pin,
    )

    /**
     * Bookings recovered from the public day page. Each of the venue's basket items that the grid
     * shows as booked maps to the covering [BookedSession], with its own GUID and times, and items
     * covered by the same session become one [Booking].
     */
    fun fromPublicDay(basket: Basket, venueId: String, sessions: List<BookedSession>): List<Booking> {
        // Basket hours with no covering session are dropped, not turned into partial bookings.
        val resolved: List<Booking> = basket.items
            .filter { it.venueId == venueId }
            .mapNotNull { hour ->
                BookedSessions.covering(sessions, hour.court.id, hour.date, hour.minute)?.let { session ->
                    Booking(
                        id = session.guid,
                        venueId = venueId,
                        date = session.date,
                        start = session.start,
                        end = session.end,
                        courtName = hour.court.name,
                        reference = session.guid,
                    )
                }
            }
        // A session booked for consecutive hours arrives as consecutive items: keep one record.
        return resolved.distinctBy { it.id }
    }

    /** The basket items a confirmed booking replaces, matched by venue, date, time and court. */
    fun basketHours(basket: Basket, booking: Booking): List<Basket.Item> =
        basket.items.filter {
            // The end minute is exclusive, so a 600 to 660 booking takes the 600 item but not the
            // 660 one.
            it.venueId == booking.venueId &&
                it.date == booking.date &&
                it.minute >= booking.start && it.minute < booking.end &&
                // A box without a name matches nothing rather than everything.
                sameCourt(it.court.name, booking.courtName)
        }

    /** The basket with every hour a booking covers removed. */
    fun basketAfter(basket: Basket, bookings: List<Booking>): Basket {
        // A set, so an hour covered by two bookings is subtracted once.
        val covering = bookings.flatMap { basketHours(basket, it) }.toSet()
        // Returns the same basket instance when nothing matches, sparing a copy.
        if (covering.isEmpty()) return basket
        return basket.copy(items = basket.items - covering)
    }

    /**
     * The GUID of the session on the public day page covering [booking]'s date, start and court,
     * or null when none does.
     *
     * Ambiguity is not resolved by guessing: when several sessions cover it, the result is null.
     */
    fun guidOnPublicDay(booking: Booking, sessions: List<BookedSession>): String? =
        sessions
            .filter {
                // A start at the session's end minute belongs to the next session, since the range
                // excludes the end.
                it.date == booking.date &&
                    booking.start in it.start until it.end &&
                    sameCourt(it.courtName, booking.courtName)
            }
            .singleOrNull()
            ?.guid

    /** True when no session on the public day page carries [booking]'s id. */
    fun goneFromPublicDay(booking: Booking, sessions: List<BookedSession>): Boolean =
        sessions.none { it.guid.equals(booking.id, ignoreCase = true) }

    /**
     * Two ways of naming a court, compared.
     *
     * Case and surrounding whitespace are ignored, and blank names match nothing. One name
     * extending the other counts as the same court only when the shorter one ends on a whole
     * token, i.e. the longer name does not run straight on into a letter or digit.
     */
    fun sameCourt(a: String, b: String): Boolean {
        // Both names are normalised the same way before any comparison.
        val one = a.trim().lowercase()
        val other = b.trim().lowercase()
        // Without this, an empty name would be a prefix of every name.
        if (one.isEmpty() || other.isEmpty()) return false
        if (one == other) return true
        // Equal lengths are handled above, so the longer name always has a character after the
        // prefix.
        val (shorter, longer) = if (one.length < other.length) one to other else other to one
        // "court 1" matches "court 1 (floodlit)" but not "court 10", because the next character
        // there is a digit.
        return longer.startsWith(shorter) && !longer[shorter.length].isLetterOrDigit()
    }
}
