package app.dorvoro.domain

import app.dorvoro.data.AvailabilityDay

/** End minute of the slot starting at [minute]: the slot's real end, else `+stepMinutes`. */
internal fun AvailabilityDay.slotEndAfter(minute: Int): Int {
    // The slot's own end is used when a slot starts at this minute; otherwise it is one step
    // later, so with a step of 30, minute 540 ends at 570.
    val known = slots.firstOrNull { it.start == minute }
    return known?.end ?: (minute + stepMinutes)
}

/**
 * A basket of picked slots to book, waits to watch for and bookings or
 * alerts to drop.
 *
 * Blocks group consecutive same-court items for display and for the
 * booking links.
 */
data class Basket(
    val items: List<Item> = emptyList(),
    val waits: List<Wait> = emptyList(),
    val drops: List<Drop> = emptyList(),
) {
    /**
     * Counts blocks, not single items or waits, so adjacent picks count once.
     */
    val size get() = blocks().size + waitBlocks().size + drops.size
    val isEmpty get() = items.isEmpty() && waits.isEmpty() && drops.isEmpty()

    fun isDropped(kind: Drop.Kind, id: String) = drops.any { it.kind == kind && it.id == id }
    fun dropAt(venueId: String, date: String, minute: Int) =
        drops.firstOrNull { it.venueId == venueId && it.date == date && it.contains(minute) }
    /**
     * Identity is kind plus id; other fields are not compared, so a re-created drop with the same
     * id toggles off.
     */
    fun toggle(drop: Drop): Basket =
        if (isDropped(drop.kind, drop.id)) remove(drop)
        else copy(drops = (drops + drop).sortedWith(compareBy<Drop>({ it.date }, { it.from }, { it.venueId })))
    fun remove(drop: Drop) =
        copy(drops = drops.filterNot { it.kind == drop.kind && it.id == drop.id })

    fun waitAt(venueId: String, date: String, minute: Int) =
        waits.firstOrNull { it.venueId == venueId && it.date == date && it.minute == minute }

    fun toggleWait(venue: Venue, date: String, minute: Int, end: Int): Basket {
        // An existing wait at this start minute is removed instead, making the call a toggle.
        waitAt(venue.id, date, minute)?.let { return copy(waits = waits - it) }
        // Extending a block inherits its repeat; otherwise default to once.
        val repeat = waits.firstOrNull {
            // Matches a wait ending where this one starts or starting where this one ends, so a
            // new wait next to either side of a block takes on its repeat.
            it.venueId == venue.id && it.date == date && (it.end == minute || it.minute == end)
        }?.repeat ?: Repeat.ONCE
        // Without a venue cap, blocks of waits may grow to the default length.
        val maxMinutes = venue.maxBookingMinutes ?: DEFAULT_MAX_MINUTES
        return copy(waits = (waits + Wait(
            venue.id, venue.name, date, minute, end, repeat, maxMinutes,
        )).sortedWith(compareBy<Wait> { it.date }.thenBy { it.venueId }.thenBy { it.minute }))
    }

    fun repeat(block: WaitBlock, repeat: Repeat): Basket {
        // Waits are data classes, so equal waits elsewhere in the list are matched by value too.
        val mine = block.waits.toSet()
        return copy(waits = waits.map { if (it in mine) it.copy(repeat = repeat) else it })
    }

    fun remove(block: WaitBlock): Basket = copy(waits = waits - block.waits.toSet())

    /** Waits grouped into blocks of consecutive times on the same venue and day. */
    fun waitBlocks(): List<WaitBlock> = buildList {
        for (wait in waits.sortedWith(compareBy<Wait> { it.date }.thenBy { it.venueId }.thenBy { it.minute })) {
            // Fold into the last block while it stays one stretch: adjacent,
            // same repeat, and no longer than the wait's maximum.
            val last = lastOrNull()
            // Waits are sorted by date, venue and minute, so only the last block can be adjacent;
            // a change of repeat or passing maxMinutes starts a new block even when the times
            // touch.
            if (last != null && last.venueId == wait.venueId && last.date == wait.date &&
                last.to == wait.minute && last.repeat == wait.repeat &&
                wait.end - last.from <= wait.maxMinutes
            ) {
                this[lastIndex] = last.copy(to = wait.end, waits = last.waits + wait)
            } else {
                add(WaitBlock(wait.venueId, wait.venueName, wait.date, wait.minute, wait.end, listOf(wait)))
            }
        }
    }

    /** The maximum length of the wait block at this minute when it was cut
     *  there: another block of the same venue, day and repeat touches it. */
    fun cutAtMax(venueId: String, date: String, minute: Int): Int? {
        val block = waitBlockAt(venueId, date, minute) ?: return null
        // A block that touches a same-repeat neighbour can only have been split by the length cap,
        // so that cap is reported; any other neighbour would have been merged.
        val touchesNeighbour = waitBlocks().count {
            it != block && it.venueId == venueId && it.date == date && it.repeat == block.repeat &&
                (it.to == block.from || it.from == block.to)
        } > 0
        return if (touchesNeighbour) block.waits.first().maxMinutes else null
    }

    fun waitBlockAt(venueId: String, date: String, minute: Int) =
        waitBlocks().firstOrNull { it.venueId == venueId && it.date == date && it.contains(minute) }

    fun contains(venueId: String, date: String, minute: Int) = itemAt(venueId, date, minute) != null

    fun itemAt(venueId: String, date: String, minute: Int) =
        items.firstOrNull { it.venueId == venueId && it.date == date && it.minute == minute }

    /** Whether the item at [minute] joins an item on the same court before and after it. */
    fun joins(venueId: String, date: String, minute: Int): Pair<Boolean, Boolean> {
        val mine = itemAt(venueId, date, minute) ?: return false to false
        val before = items.any {
            it.venueId == venueId && it.date == date && it.slot.end == mine.minute && it.court.id == mine.court.id
        }
        val after = items.any {
            it.venueId == venueId && it.date == date && it.minute == mine.slot.end && it.court.id == mine.court.id
        }
        return before to after
    }

    /**
     * Tick a slot on or off. The result is null when it can't be added: no
     * court or slot is free at that minute, or the block it joins would
     * grow past the venue's maximum booking length.
     */
    fun toggle(venue: Venue, day: AvailabilityDay, minute: Int): Basket? {
        itemAt(venue.id, day.date, minute)?.let { return copy(items = items - it) }
        val grown = add(venue, day, minute) ?: return null
        // The slot is added first and then measured; when the grown block would pass the venue
        // maximum, the whole toggle is refused rather than trimmed.
        return grown.takeIf { overMax(venue, day, minute) == null }
    }

    /**
     * The venue's maximum booking length when ticking this slot would grow
     * its block past it; null otherwise.
     */
    fun overMax(venue: Venue, day: AvailabilityDay, minute: Int): Int? {
        // Already in the basket: unbooking.
        if (itemAt(venue.id, day.date, minute) != null) return null
        val maxMinutes = venue.maxBookingMinutes ?: return null
        // Measures the block as it would be with the slot added, since the current basket does not
        // yet hold it.
        val block = add(venue, day, minute)?.blockAt(venue.id, day.date, minute) ?: return null
        // Strictly greater: a block exactly at the maximum is still allowed.
        return maxMinutes.takeIf { block.to - block.from > it }
    }

    /** The blocks shorter than their venue's minimum booking length. */
    fun shortBlocks(): List<Block> = blocks().filter { it.short }

    fun blockAt(venueId: String, date: String, minute: Int) =
        blocks().firstOrNull { it.venueId == venueId && it.date == date && minute in it.from until it.to }

    private fun add(venue: Venue, day: AvailabilityDay, minute: Int): Basket? {
        val free = day.courtsFreeAt(minute)
        if (free.isEmpty()) return null
        // Prefer a free court that an adjacent item already uses, so the
        // block stays on one court.
        val neighbours = items.filter {
            it.venueId == venue.id && it.date == day.date &&
                (it.slot.end == minute || it.minute == day.slotEndAfter(minute))
        }
        // Falls back to the first free court when no neighbour's court is free, which may split a
        // run across courts.
        val court = free.firstOrNull { c -> neighbours.any { it.court.id == c.id } } ?: free.first()
        val slot = day.slotAt(court.id, minute) ?: return null
        val item = Item(venue.id, venue.name, venue.slug, day.venueGuid, day.date, court, slot, venue.minBookingMinutes)
        return copy(items = (items + item).sortedWith(compareBy<Item> { it.date }.thenBy { it.venueId }.thenBy { it.minute }))
    }

    fun remove(block: Block): Basket {
        return copy(items = items - block.items.toSet())
    }

    /** The same picks without any waits. */
    fun withoutWaits() = copy(waits = emptyList())

    /** Without what's already over before [minute] on [date]. */
    fun from(date: String, minute: Int): Basket {
        // Items are dropped once they start before the cut; waits only once they have ended; drops
        // when they start at or before it.
        fun gone(itemDate: String, itemMinute: Int) =
            itemDate < date || (itemDate == date && itemMinute < minute)
        return copy(
            items = items.filterNot { gone(it.date, it.minute) },
            waits = waits.filterNot { it.date < date || (it.date == date && it.end <= minute) },
            drops = drops.filterNot { it.date < date || (it.date == date && it.from <= minute) },
        )
    }

    /**
     * Items group into blocks of consecutive minutes on the same court.
     */
    fun blocks(): List<Block> {
        val blocks = mutableListOf<Block>()
        // Sorted by date and minute first so each seed is the earliest unused item of its run, and
        // runs grow forward only.
        val pool = items.sortedWith(compareBy<Item> { it.date }.thenBy { it.minute }.thenBy { it.venueId })
        val used = mutableSetOf<Item>()
        for (seed in pool) {
            if (seed in used) continue
            val run = mutableListOf(seed)
            used += seed
            while (true) {
                val last = run.last()
                // Each item joins at most one block because of used; an item with no same-court
                // successor closes the run.
                val next = pool.firstOrNull {
                    it !in used && it.venueId == last.venueId && it.date == last.date &&
                        it.court.id == last.court.id && it.minute == last.slot.end
                } ?: break
                run += next
                used += next
            }
            blocks += Block(
                seed.venueId, seed.venueName, seed.date, seed.court,
                run.first().minute, run.last().slot.end, links(run), run,
            )
        }
        return blocks
    }

    data class Block(
        val venueId: String,
        val venueName: String,
        val date: String,
        val court: Court,
        val from: Int,
        val to: Int,
        val links: List<String>,
        val items: List<Item>,
    ) {
        val title get() = "${IsoDates.label(date)} · ${Times.toHhMm(from)}–${Times.toHhMm(to)}"

        /** The venue's minimum booking length, taken from the first item. */
        val minMinutes: Int? get() = items.first().minMinutes

        /** Shorter than the venue's minimum booking length. */
        val short get() = minMinutes.let { it != null && to - from < it }
    }

    /**
     * A booking to cancel or an alert to remove, over one stretch of one
     * day at one venue.
     */
    data class Drop(
        val kind: Kind,
        val id: String,
        val venueId: String,
        val venueName: String,
        val date: String,
        val from: Int,
        val to: Int,
        /** The court name for a booking, "alert" for alerts. */
        val label: String,
    ) {
        enum class Kind { BOOKING, ALERT }

        val title get() =
            "${if (kind == Kind.BOOKING) "Cancel" else "Remove"} $label · ${IsoDates.label(date)} " +
                "${Times.toHhMm(from)}–${Times.toHhMm(to)}"

        fun contains(minute: Int) = from <= minute && minute < to

        companion object {
            fun of(booking: Booking, venueName: String) =
                Drop(Kind.BOOKING, booking.id, booking.venueId, venueName, booking.date, booking.start, booking.end, booking.courtName)

            /** One drop for alerts that share a date, venue and group; null
             *  when there are none, the first has no date, or they differ. */
            fun of(alerts: List<Alert>, venueName: String): Drop? {
                val first = alerts.firstOrNull() ?: return null
                val date = first.date ?: return null
                // Any alert with a different date, venue or group makes the whole list unfit for a
                // single drop.
                if (alerts.any { it.date != date || it.venueId != first.venueId || it.group != first.group }) return null
                // The group id, when present, becomes the drop id so toggling matches the whole
                // group.
                return Drop(Kind.ALERT, first.group ?: first.id, first.venueId, venueName, date,
                    alerts.minOf { it.fromMinute }, alerts.maxOf { it.toMinute }, "alert")
            }
        }
    }

    /**
     * A time to watch at a venue, and how often to repeat the watch.
     */
    data class Wait(
        val venueId: String,
        val venueName: String,
        val date: String,
        val minute: Int,
        val end: Int,
        val repeat: Repeat = Repeat.ONCE,
        /** The longest stretch a block of waits may grow to. */
        val maxMinutes: Int = DEFAULT_MAX_MINUTES,
    ) {
        val dates get() = repeat.dates(date)
    }

    data class WaitBlock(
        val venueId: String,
        val venueName: String,
        val date: String,
        val from: Int,
        val to: Int,
        val waits: List<Wait>,
    ) {
        val title get() = "${IsoDates.label(date)} · ${Times.toHhMm(from)}–${Times.toHhMm(to)}"
        val repeat get() = waits.first().repeat
        val dates get() = waits.first().dates
        /** One alert per date. */
        val alertCount get() = dates.size
        /** The alert group id of this block on [day]. */
        fun groupOn(day: String) = Alert.gridId(venueId, day, from)
        fun contains(minute: Int) = minute in from until to
    }

    data class Item(
        val venueId: String,
        val venueName: String,
        val slug: String,
        val venueGuid: String?,
        val date: String,
        val court: Court,
        val slot: Slot,
        val minMinutes: Int? = null,
    ) {
        val minute get() = slot.start
    }

    enum class Repeat {
        ONCE, DAILY, WEEKLY;

        /** The repeat a tap moves to next; daily is skipped when no days
         *  are left before Friday. */
        fun next(date: String) = when (this) {
            // On a Friday no days are left, so the tap goes straight from ONCE to WEEKLY.
            ONCE -> if (daysToFriday(date) > 0) DAILY else WEEKLY
            DAILY -> WEEKLY
            WEEKLY -> ONCE
        }

        /** The dates covered from [from]: daily up to Friday, weekly for four weeks. */
        fun dates(from: String) = when (this) {
            ONCE -> listOf(from)
            // Inclusive range: from Wednesday this gives Wednesday, Thursday and Friday, three
            // dates.
            DAILY -> (0..daysToFriday(from)).map { IsoDates.addDays(from, it) }
            // Four dates seven days apart, starting on the given date itself.
            WEEKLY -> (0 until 4).map { IsoDates.addDays(from, 7 * it) }
        }

        companion object {
            /**
             * Maps a weekday to its distance ahead to Friday, assuming Friday is 5 in
             * IsoDates.weekday; a Friday gives 0, so DAILY covers only that day.
             */
            fun daysToFriday(iso: String) = (12 - IsoDates.weekday(iso)) % 7
        }
    }

    companion object {
        const val DEFAULT_MAX_MINUTES = 120

        /**
         * Booking links for a run of consecutive items: one per stretch of
         * slots sharing a session, without duplicates.
         */
        internal fun links(run: List<Item>): List<String> {
            val links = mutableListOf<String>()
            var i = 0
            while (i < run.size) {
                // Extend over the following slots of the same session.
                var j = i
                // A null session never joins the next slot, so each such slot gets its own link.
                while (j + 1 < run.size && run[j + 1].slot.sessionId != null &&
                    run[j + 1].slot.sessionId == run[i].slot.sessionId
                ) j++
                with(run[i]) { links += BookingLinks.forSlot(slug, date, court, slot.copy(end = run[j].slot.end), venueGuid) }
                i = j + 1
            }
            // Removes identical links produced by separate stretches.
            return links.distinct()
        }
    }
}
