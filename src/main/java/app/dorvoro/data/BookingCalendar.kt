package app.dorvoro.data

import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingStatus
import app.dorvoro.domain.IsoDates
import app.dorvoro.domain.Venue
import kotlin.math.min

/**
 * Turns bookings into calendar work: the hourly events that should exist in the phone's calendar,
 * and what has to be added, updated or removed compared with what was put there before.
 */
object BookingCalendar {

    /** Key of one hour of a booking, which is how an add is told from an update. */
    fun key(bookingId: String, hour: Int): String = "$bookingId#$hour"

    /**
     * Splits every usable booking into slots of up to an hour, the last one ending with the
     * booking, and returns the slots not yet over, sorted by start and booking id.
     *
     * Minutes past midnight become instants through the local clock; minutes of 24:00 and later
     * fall on the next day.
     *
     * With `pins` set, the booking's gate PIN is written into the event notes.
     */
    fun events(
        now: Long,
        bookings: List<Booking>,
        venues: Map<String, Venue>,
        clock: BookingReminders.LondonClock,
        pins: Boolean = false,
    ): List<Event> =
        bookings.filter(::isUsable).flatMap { booking ->
            (booking.start until booking.end step 60).mapIndexedNotNull { hour, from ->
                // The last slot is cut short at the end of the booking.
                val to = min(from + 60, booking.end)
                val start = timeAt(clock, booking, from)
                val end = timeAt(clock, booking, to)
                // Slots already over drop out.
                if (end <= now) {
                    // The slot's index is taken before past slots drop out, so an hour keeps its
                    // key as time passes. A booking from 1080 to 1230 gives slots 0 (1080–1140), 1
                    // (1140–1200) and 2 (1200–1230), even after slot 0 ends.
                    null
                } else {
                    event(booking, hour, venues[booking.venueId], start, end, pins)
                }
            }
        }.sortedWith(compareBy(Event::start, Event::bookingId))

    private fun timeAt(clock: BookingReminders.LondonClock, booking: Booking, minute: Int): Long {
        // isUsable caps minutes at 1440, so only an end of exactly 24:00 takes this branch. That
        // end becomes minute 0 of the next date.
        return if (minute >= 24 * 60) {
            clock.epochMs(IsoDates.addDays(booking.date, 1), minute - 24 * 60)
        } else {
            clock.epochMs(booking.date, minute)
        }
    }

    /**
     * Compares what should exist with what was created, and returns only the work left outstanding.
     *
     * `dismissed` holds the keys the person removed by hand; those events are neither added nor
     * updated. Only the dismissed keys that are still wanted are passed back.
     *
     * `now` tells an ended event from one still ahead: created events no longer wanted are removed
     * if still ahead and only forgotten if already over.
     */
    fun changes(
        now: Long,
        wanted: List<Event>,
        made: List<Made>,
        dismissed: Set<String> = emptySet(),
    ): Changes {
        // With duplicate keys, associateBy keeps the last record.
        val madeByKey = made.associateBy(Made::key)
        val wantedKeys = wanted.map(Event::key).toSet()
        val add = mutableListOf<Event>()
        val update = mutableListOf<Pair<Made, Event>>()
        for (event in wanted) {
            // Removed by hand: neither added nor updated.
            if (event.key in dismissed) continue
            val known = madeByKey[event.key]
            // A known key with an unchanged version needs no work.
            if (known == null) add += event
            else if (known.version != event.version) update += known to event
        }
        // Created events no longer wanted split on their end time. One still ahead must be deleted
        // from the calendar. One already over is only dropped from the records, so past entries
        // stay in the calendar.
        val (expired, live) = made.filter { it.key !in wantedKeys }.partition { it.end <= now }
        return Changes(
            add = add,
            update = update,
            remove = live,
            forget = expired,
            dismissed = dismissed.intersect(wantedKeys),
        )
    }

    private fun event(
        b: Booking,
        hour: Int,
        venue: Venue?,
        start: Long,
        end: Long,
        pins: Boolean,
    ): Event {
        // Without a known venue, the venue id stands in as its name.
        val venueName = venue?.name ?: b.venueId
        val court = b.courtName.trim()
        // Every part is split on commas and has its spaces collapsed. A part already present in
        // another case is skipped, so "1 High St, Leeds" followed by town "leeds" lists Leeds
        // once.
        val place = listOfNotNull(venueName, venue?.address, venue?.town, venue?.postcode)
            .flatMap { it.split(',') }.map { it.trim().replace("\\s+".toRegex(), " ") }
            .filter(String::isNotEmpty)
            .fold(emptyList<String>()) { kept, part -> if (kept.any { it.equals(part, ignoreCase = true) }) kept else kept + part }
        // The reference and the PIN go into the notes, not the title.
        val notes = buildList {
            // A reference equal to the booking id, ignoring case, adds nothing and is left out. A
            // blank reference is also left out.
            b.reference?.trim()?.takeIf { it.isNotEmpty() && !it.equals(b.id, ignoreCase = true) }
                ?.let { add("Booking ref: $it") }
            // The PIN appears only when pins is set and the PIN is not blank.
            if (pins) b.gatePin?.takeIf(String::isNotBlank)?.let { add("Gate PIN: ${it.trim()}") }
            add("Added by court:scout. It moves this event if the booking changes and removes it if the booking is cancelled.")
        }
        return Event(
            bookingId = b.id,
            hour = hour,
            title = "$BOT ${if (court.isEmpty()) venueName else "$venueName · $court"}",
            location = place.joinToString(", "),
            notes = notes.joinToString("\n"),
            start = start,
            end = end,
        )
    }

    /**
     * Minutes must lie within one day with end after start. Cancelled bookings yield no events, so
     * their created events fall to remove or forget.
     */
    private fun isUsable(b: Booking): Boolean =
        b.id.isNotEmpty() && b.venueId.isNotEmpty() && IsoDates.isValid(b.date) &&
            b.start in 0..1440 && b.end in 0..1440 && b.end > b.start &&
            b.status != BookingStatus.CANCELLED

    /**
     * One slot of a booking. `hour` is the slot's index within the booking; together with the
     * booking id it forms the key.
     *
     * `version` is a hash over everything shown in the calendar, so it changes whenever the event
     * needs updating.
     */
    data class Event(
        val bookingId: String,
        val hour: Int,
        val title: String,
        val location: String,
        val notes: String,
        val start: Long,
        val end: Long,
    ) {
        val key: String get() = key(bookingId, hour)
        /**
         * The unit separator keeps fields from running together, so "ab","c" and "a","bc" hash
         * differently. Any change to title, place, notes or times yields a new version and so an
         * update.
         */
        val version: String get() = listOf(title, location, notes, start, end).joinToString("\u001f").hashCode().toString(16)
    }

    /** What an earlier run recorded against one hour of a booking. */
    data class Made(val key: String, val eventId: Long, val version: String, val end: Long)

    data class Changes(
        val add: List<Event> = emptyList(),
        val update: List<Pair<Made, Event>> = emptyList(),
        val remove: List<Made> = emptyList(),
        val forget: List<Made> = emptyList(),
        // Keys removed by hand that still belong to wanted events.
        val dismissed: Set<String> = emptySet(),
    )

    const val BOT = "\uD83E\uDD16"
    const val LINK = "dorvoro://bookings"
}
