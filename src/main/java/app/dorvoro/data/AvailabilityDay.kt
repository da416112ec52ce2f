package app.dorvoro.data

import app.dorvoro.domain.Court
import app.dorvoro.domain.Slot

/**
 * A single day's availability for one venue.
 *
 * [sellable] is a sorted list of start minutes; it is not a per-court offer set.
 *
 * [slots] carry the per-court price (`pence`) and are sorted by start, then court. All slot queries
 * derive from [slots].
 *
 * [prices] maps minute-of-day to a starting price in pence.
 *
 * [stale] is true only when the source map carries `status: "error"`.
 *
 * [venueGuid] (optional): the canonical venue GUID, when the source provides one. Not used for identity.
 */
data class AvailabilityDay(
    val venueId: String,
    val date: String,
    val stepMinutes: Int,
    val courts: List<Court>,
    val slots: List<Slot>,
    val sellable: List<Int>,
    val prices: Map<Int, Int> = emptyMap(),
    val openFrom: Int?,
    val openTo: Int?,
    val stale: Boolean = false,
    val venueGuid: String? = null,
) {
    /** Slot at a court+time (start in minutes). */
    fun slotAt(courtId: String, minute: Int): Slot? =
        slots.firstOrNull { it.courtId == courtId && it.start == minute }

    fun slotsOn(courtId: String): List<Slot> = slots.filter { it.courtId == courtId }

    /** True if any court is free at [minute] minute-of-day. */
    fun anyFreeAt(minute: Int): Boolean = slots.any { it.start == minute }

    /** Courts free at [minute] (unfiltered). Preserves [courts] order. */
    fun courtsFreeAt(minute: Int): List<Court> {
        // A set makes each court check constant-time and folds duplicate slots for one court into
        // a single entry.
        val free = slots.filter { it.start == minute }.map { it.courtId }.toSet()
        // Filtering [courts] rather than mapping the ids keeps display order and drops slots whose
        // court is not listed.
        return courts.filter { it.id in free }
    }

    /** Courts free at [minute]; when [needsLight], drops courts known to be unlit. */
    fun courtsFreeAt(minute: Int, needsLight: Boolean): List<Court> =
        if (!needsLight) courtsFreeAt(minute) else courtsFreeAt(minute).filter { it.floodlit != false }

    /** Price of the specific court's slot at [minute], or null if there is no such slot or it has no price. */
    fun penceAt(courtId: String, minute: Int): Int? = slotAt(courtId, minute)?.costPence

    /** Price at [minute] from the [prices] map, or null if none is listed. */
    fun penceAt(minute: Int): Int? = prices[minute]

    companion object {
        const val DEFAULT_STEP_MINUTES = 60

        fun fromMap(data: Map<String, Any?>): AvailabilityDay? {
            // Without a venue id and date the day cannot be keyed, so the whole map is rejected
            // rather than defaulted.
            val venueId = data["venueId"] as? String ?: return null
            val date = data["date"] as? String ?: return null
            val courtsRaw = data["courts"] as? List<*> ?: emptyList<Any?>()
            val courts = courtsRaw.mapNotNull { raw ->
                val m = raw as? Map<*, *> ?: return@mapNotNull null
                // A court without an id cannot be matched to slots; when it has no name, the id is
                // used as its name.
                val id = m["id"] as? String ?: return@mapNotNull null
                Court(id = id, name = (m["name"] as? String) ?: id, indoor = m["indoor"] as? Boolean, floodlit = m["floodlit"] as? Boolean, surface = m["surface"] as? String, groupId = m["groupId"] as? String)
            }
            // A missing or non-numeric step falls back to 60 minutes.
            val stepMinutes = intOr(data["stepMinutes"], DEFAULT_STEP_MINUTES)

            val slotsRaw = data["slots"] as? List<*> ?: emptyList<Any?>()
            val slots = slotsRaw.mapNotNull { raw ->
                val m = raw as? Map<*, *> ?: return@mapNotNull null
                val cid = m["courtId"] as? String ?: return@mapNotNull null
                val start = intOrNull(m["start"]) ?: return@mapNotNull null
                // A slot without an end lasts one step, so a slot starting at 600 with a 60-minute
                // step ends at 660.
                val end = intOr(m["end"], start + stepMinutes)
                Slot(courtId = cid, start = start, end = end, costPence = intOrNull(m["pence"]), sessionId = m["sessionId"] as? String, subCategory = intOr(m["sub"], 0))
            }.sortedWith(compareBy({ it.start }, { it.courtId }))

            // Non-numeric entries are dropped before sorting, so an empty or malformed list yields
            // an empty list.
            val sellable = (data["sellable"] as? List<*> ?: emptyList<Any?>())
                .mapNotNull { intOrNull(it) }.sorted()

            val priceMap = data["prices"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
            // Keys arrive as numbers or as numeric strings, since a decoded JSON object has only
            // string keys; entries whose key or value is not an integer are dropped, and a later
            // duplicate key wins in toMap.
            val prices = priceMap.entries.mapNotNull { (mk, mv) ->
                val start = intOrNull(mk) ?: (mk as? String)?.toIntOrNull() ?: return@mapNotNull null
                val pence = intOrNull(mv) ?: return@mapNotNull null
                start to pence
            }.toMap()

            val openFrom = intOrNull(data["openFrom"])
            val openTo = intOrNull(data["openTo"])
            // Only an explicit "error" status marks the day stale; absence is not an error.
            val stale = (data["status"] as? String) == "error"
            val venueGuid = data["venueGuid"] as? String
            return AvailabilityDay(
                venueId = venueId, date = date, stepMinutes = stepMinutes, courts = courts,
                slots = slots, sellable = sellable, prices = prices,
                openFrom = openFrom, openTo = openTo, stale = stale, venueGuid = venueGuid,
            )
        }

        private fun intOr(v: Any?, default: Int): Int = intOrNull(v) ?: default

        /**
         * Fractional numbers are truncated toward zero, so 90.9 becomes 90; a Long outside Int
         * range wraps instead of failing.
         */
        private fun intOrNull(v: Any?): Int? = when (v) {
            is Int -> v
            is Long -> v.toInt()
            is Double -> v.toInt()
            is Float -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }
    }
}
