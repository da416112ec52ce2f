package app.dorvoro.data

import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingStatus
import app.dorvoro.domain.IsoDates
import app.dorvoro.domain.Times
import app.dorvoro.domain.Venue

private const val HOUR = 3_600_000L
private const val MINUTE = 60_000L

/**
 * Pure planning for the two "heads up" booking notifications:
 *
 *  - [Kind.CANCEL_BY] fires a day before the venue's free-cancellation deadline
 *    (`start − refundWindowHours`), moved out of quiet hours, and **only while that
 *    deadline is still ahead**.
 *  - [Kind.DAY_OF] fires the morning of the booking (previous evening for early
 *    bookings).
 *
 * **All Europe/London wall-clock/epoch conversion is injected** as [LondonClock], so
 * the planner is platform-free (no `java.time`).
 */
object BookingReminders {

    /**
     * Per-booking, per-kind suppression id: once remembered as shown, the booking's
     * alarm of that kind is no longer planned.
     */
    fun shownId(bookingId: String, kind: Kind): String = "${bookingId}_${kind.id}"

    enum class Kind(val id: String) { CANCEL_BY("cancelBy"), DAY_OF("dayOf") }

    /**
     * One schedulable, renderable notification.
     *
     * Alarms of one kind posting at the same instant are grouped into one reminder
     * (DAY_OF ones only within the same day); [bookingIds] holds every booking of
     * the group.
     */
    data class Reminder(
        val kind: Kind,
        /** Epoch ms to post at. */
        val at: Long,
        val title: String,
        val body: String,
        val bookingIds: List<String>,
        /** `yyyy-MM-dd` (London day) of the group's first booking. */
        val date: String,
    ) {
        /** Stable id: kind, date and the grouped booking ids. */
        val key: String get() = "${kind.id}/$date/" + bookingIds.joinToString(",")

        /** [bookingIds] mapped to per-kind inbox [shownId]s. */
        val shownIds: List<String> get() = bookingIds.map { shownId(it, kind) }
    }

    /**
     * A single booking's alarm before grouping; [deadline] is set for CANCEL_BY only.
     */
    private class Item(
        val kind: Kind,
        val booking: Booking,
        /** When to post this alarm. */
        val at: Long,
        val deadline: Long = 0L,
    )

    /**
     * Compute the reminders for the bookings still ahead of [now], sorted by
     * [Reminder.at] and then [Reminder.key].
     *
     * @param muted reminder kinds not to show.
     * @param shown [shownId]s already surfaced in the inbox — suppressed so they
     *   neither re-queue nor re-post.
     */
    fun plan(
        now: Long,
        bookings: List<Booking>,
        venues: Map<String, Venue>,
        clock: LondonClock,
        muted: Set<Kind> = emptySet(),
        shown: Set<String> = emptySet(),
    ): List<Reminder> = buildList {
        for (b in bookings) {
            // Skipping bookings that are unusable or already started keeps malformed dates,
            // out-of-range minutes and cancelled bookings out of grouping and rendering.
            if (!b.isUsable() || clock.epochMs(b.date, b.start) <= now) continue // already underway

            // An alarm up to GRACE_MS late is still planned, so one missed by a few minutes posts
            // at once rather than vanishing.
            fun wanted(kind: Kind, at: Long) =
                kind !in muted &&
                    now - at < GRACE_MS && // not later than the grace allows
                    shownId(b.id, kind) !in shown

            // CANCEL_BY exists only while the refund window is still open.
            cancelByAt(b, venues[b.venueId], clock)
                ?.takeIf { (at, deadline) -> wanted(Kind.CANCEL_BY, at) && now < deadline }
                ?.let { (at, deadline) -> add(Item(Kind.CANCEL_BY, b, at, deadline)) }

            // DAY_OF has no deadline, so only the grace period and the shown and muted filters
            // decide whether it is planned.
            val dayOfAt = dayOfAt(b, clock)
            if (wanted(Kind.DAY_OF, dayOfAt)) add(Item(Kind.DAY_OF, b, dayOfAt))
        }
    }
        .groupBy { item ->
            // Same kind at the same instant; DAY_OF additionally per day.
            Triple(item.kind, if (item.kind == Kind.DAY_OF) item.booking.date else "", item.at)
        }
        .values
        .map { items -> reminder(items.sortedBy { clock.epochMs(it.booking.date, it.booking.start) }, now, venues, clock) }
        .sortedWith(compareBy({ it.at }, { it.key }))

    /**
     * When to post a booking's CANCEL_BY (a day before the free-cancellation
     * deadline, moved out of the quiet hours) paired with that deadline, or `null`
     * if the venue has no refund window or it's zero/absent.
     */
    fun cancelByAt(b: Booking, venue: Venue?, clock: LondonClock): Pair<Long, Long>? {
        val window = venue?.refundWindowHours?.takeIf { it > 0 } ?: return null
        val deadline = clock.epochMs(b.date, b.start) - window * HOUR
        // Example: a 48-hour window on a booking at 18:00 gives a deadline two days earlier at
        // 18:00 and a post time one further day back at 18:00.
        var at = deadline - 24 * HOUR
        val date = clock.date(at)
        val m = clock.minute(at)
        // Because the quiet hours wrap midnight, a post time at 22:00 or later moves to 08:00 the
        // next day, and one before 08:00 moves to 08:00 the same day.
        at = when {
            m >= QUIET_FROM -> clock.epochMs(IsoDates.addDays(date, 1), QUIET_TO)
            m < QUIET_TO -> clock.epochMs(date, QUIET_TO)
            else -> at
        }
        // The deadline is returned alongside so plan can drop CANCEL_BY once free cancellation has
        // closed, even while the post time is still within grace.
        return at to deadline
    }

    /**
     * When to post a booking's DAY_OF heads-up: the morning of, or the previous
     * evening for an early booking.
     */
    fun dayOfAt(b: Booking, clock: LondonClock): Long =
        if (b.start >= EARLY) {
            // EARLY is 600 and start is a minute of day, so a 10:00 booking still gets the 09:00
            // morning alarm.
            clock.epochMs(b.date, MORNING)
        } else {
            clock.epochMs(IsoDates.addDays(b.date, -1), EVENING)
        }

    /** Build one [Reminder] from a (possibly grouped) set of alarm items. */
    private fun reminder(
        items: List<Item>,
        now: Long,
        venues: Map<String, Venue>,
        clock: LondonClock,
    ): Reminder {
        // Items arrive sorted by booking start, so the first item supplies the title's day, the
        // reminder's date and, through its at, the shared post time of the group.
        val first = items.first()
        // A late-composed group can be evaluated after its time: show it now, not
        // with a stale past timestamp.
        val at = maxOf(first.at, now)
        val venueName = { b: Booking -> venues[b.venueId]?.name ?: b.venueId }
        // A blank court name falls back to "Your court" so the body never opens with an empty
        // name.
        val courtName = { b: Booking -> b.courtName.ifBlank { "Your court" } }
        val hhmm = Times::toHhMm

        val title: String
        val body: String
        when (first.kind) {
            Kind.CANCEL_BY -> {
                val deadlineOf = { i: Item ->
                    "${hhmm(clock.minute(i.deadline))} on ${IsoDates.label(clock.date(i.deadline))}"
                }
                // A single booking gets a detailed title, while a group lists one line per booking
                // so each keeps its own deadline.
                if (items.size == 1) {
                    val i = items.single()
                    val b = i.booking
                    title = "Coming up: ${venueName(b)}, ${IsoDates.label(b.date)} ${hhmm(b.start)}"
                    body = "${courtName(b)}. Can't make it? Cancel free until ${deadlineOf(i)}."
                } else {
                    title = "Coming up: ${items.size} court bookings"
                    body = items.joinToString("\n") { i ->
                        "${venueName(i.booking)} ${IsoDates.label(i.booking.date)} ${hhmm(i.booking.start)}: " +
                            "cancel free until ${deadlineOf(i)}"
                    }
                }
            }
            Kind.DAY_OF -> {
                // The day word is judged from the clamped post time: an early booking alerted the
                // evening before reads "Tomorrow", one posted the same morning reads "Today".
                val day = if (first.booking.date == clock.date(at)) "Today" else "Tomorrow"
                if (items.size == 1) {
                    val b = items.single().booking
                    title = "$day: ${venueName(b)}, ${hhmm(b.start)}"
                    body = "${courtName(b)}, ${hhmm(b.start)}–${hhmm(b.end)}."
                } else {
                    title = "$day: ${items.size} courts booked"
                    body = items.joinToString(" · ") { i ->
                        "${venueName(i.booking)} ${hhmm(i.booking.start)}"
                    }
                }
            }
        }
        // Booking ids keep the start-time order, so key and shownIds stay stable across replans of
        // the same group.
        return Reminder(
            first.kind,
            at,
            title,
            body,
            items.map { it.booking.id },
            first.booking.date,
        )
    }

    private const val EVENING = 20 * 60
    private const val MORNING = 9 * 60

    /**
     * CANCEL_BY post times falling in the quiet hours `[QUIET_FROM, QUIET_TO)`
     * (minute of day, wrapping midnight) are moved to `QUIET_TO`.
     */
    private const val QUIET_FROM = 22 * 60

    /**
     * QUIET_TO is below QUIET_FROM, so the quiet range wraps midnight and cancelByAt handles its
     * two halves separately.
     */
    private const val QUIET_TO = 8 * 60

    /** How far past its post time an alarm is still planned. */
    const val GRACE_MS = 30 * MINUTE

    /** Bookings starting before this get their DAY_OF the previous evening. */
    private const val EARLY = 10 * 60
    /**
     * The start and end checks accept 1440, one past the last minute of day, which lets a booking
     * end at midnight.
     */
    private fun Booking.isUsable(): Boolean =
        id.isNotEmpty() && venueId.isNotEmpty() && IsoDates.isValid(date) &&
            start in 0..1440 && end in 0..1440 && status != BookingStatus.CANCELLED

    /** Injected Europe/London conversion; see class doc. */
    interface LondonClock {
        /** Europe/London epoch ms → `yyyy-MM-dd`. */
        fun date(epochMs: Long): String
        /** Europe/London epoch ms → minute-of-day 0..1439. */
        fun minute(epochMs: Long): Int
        /** `yyyy-MM-dd` + minute-of-day → Europe/London epoch ms. */
        fun epochMs(date: String, minute: Int): Long
    }

    /** Where an alarm tap lands: the bookings list. */
    const val LINK = "dorvoro://bookings"
}
