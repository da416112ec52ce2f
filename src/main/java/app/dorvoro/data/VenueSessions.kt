package app.dorvoro.data

import app.dorvoro.domain.BookingLinks
import app.dorvoro.domain.Court
import app.dorvoro.domain.IsoDates
import app.dorvoro.domain.Slot
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Decodes a ClubSpark `GetVenueSessions` body into availability days.
 *
 * The body lists the courts (`Resources`); each court carries `Days`, and each day its
 * `Sessions`. A session's `Category`/`SubCategory` say what is on offer, so only bookable
 * time becomes a slot.
 */
internal object VenueSessions {

    // ClubSpark session category codes.
    const val CATEGORY_BOOKABLE = 0
    const val CATEGORY_BOOKED = 1000
    const val CATEGORY_CLOSED = 8000

    /** ClubSpark `Surface` number -> label. */
    private val SURFACE =
        mapOf(
            0 to "Unknown",
            1 to "Grass",
            2 to "Clay",
            3 to "Carpet",
            4 to "Artificial Grass",
            5 to "Hard (Acrylic)",
            6 to "Hard",
            7 to "Tarmac",
            99 to "Other",
        )

    /** Court names marking a mini court; these courts are skipped. */
    private val MINI_COURT = Regex("mini", RegexOption.IGNORE_CASE)
    private val CLOSED = Regex("^closed$", RegexOption.IGNORE_CASE)
    private val DEFAULT_GROUP = Regex("^default$", RegexOption.IGNORE_CASE)

    fun url(slug: String, from: String, to: String): String {
        // Dates are checked before being placed unencoded in the query string.
        require(IsoDates.isValid(from) && IsoDates.isValid(to)) { "not ISO dates: $from, $to" }
        return "$API_BASE/v0/VenueBooking/${BookingLinks.encodeSegment(slug)}/GetVenueSessions" +
            "?resourceID=&startDate=$from&endDate=$to&roleId="
    }

    /** Parses [json] into one [AvailabilityDay] per date, or null when it isn't a sessions body. */
    fun parse(
        json: String,
        venueId: String,
        openFrom: Int? = null,
        openTo: Int? = null,
    ): Map<String, AvailabilityDay>? {
        val body = (try {
            Json.parseToJsonElement(json)
        } catch (e: IllegalArgumentException) {
            // Malformed JSON gives null rather than an exception, like any other non-sessions
            // body.
            return null
        }) as? JsonObject ?: return null
        // A body without a Resources array is not a sessions body, even if it is valid JSON.
        if (body["Resources"] !is JsonArray) return null

        // The slot duration the API quantises everything to; 60 when missing or not positive.
        val step = body.num("MinimumInterval")?.toInt()?.takeIf { it > 0 } ?: AvailabilityDay.DEFAULT_STEP_MINUTES
        // Operating hours, falling back to the caller's.
        val openingFrom = body.num("EarliestStartTime")?.toInt() ?: openFrom
        val openingTo = body.num("LatestEndTime")?.toInt() ?: openTo

        // Prefer the group named "Default"; else the group with the lowest SortOrder.
        val groups = body.array("ResourceGroups").mapNotNull { it as? JsonObject }
            .filter { it.text("ID") != null }
        // Names must match "default" whole, ignoring case; "Default courts" does not count.
        val defaultGroups = groups.filter { DEFAULT_GROUP.matches(it.text("Name").orEmpty()) }
        val group =
            defaultGroups.firstOrNull() ?: groups.sortedBy { it.num("SortOrder") ?: 0.0 }.firstOrNull()
        val groupId = group?.text("ID")

        val courts = mutableListOf<Court>()
        val byDate = mutableMapOf<String, Bucket>()

        for (el in body.array("Resources")) {
            val resource = el as? JsonObject ?: continue
            val id = resource.text("ID") ?: continue
            val name = resource.text("Name") ?: id
            // Mini courts are dropped before they reach courts, slots or openings.
            if (MINI_COURT.containsMatchIn(name)) continue

            val lighting = resource.num("Lighting")?.let { it != 0.0 }
            val surface = resource.num("Surface")?.let { SURFACE[it.toInt()] }
            // A court without its own group falls back to the venue's chosen group.
            val courtGroup = resource.text("ResourceGroupID") ?: groupId

            courts += Court(id, name, floodlit = lighting, surface = surface, groupId = courtGroup)

            for (dayEl in resource.array("Days")) {
                val day = dayEl as? JsonObject ?: continue
                val rawDate = day.text("Date") ?: continue
                // Only the first ten characters are kept, so a date-time like 2024-05-01T00:00:00
                // files under its date.
                val date = rawDate.take(10).takeIf { IsoDates.isValid(it) } ?: continue

                // Each step of the court's day is claimed by the first session that covers it.
                val bucket = byDate.getOrPut(date) { Bucket() }
                // Claims are per court and day, so one court's sessions never hide another's.
                val sessions = mutableMapOf<Int, Claim>()

                for (sEl in day.array("Sessions")) {
                    val session = sEl as? JsonObject ?: continue
                    val category = session.num("Category")?.toInt()
                    if (category == CATEGORY_CLOSED) continue
                    if (CLOSED.matches(session.text("Name").orEmpty())) continue

                    val start = session.num("StartTime")?.toInt() ?: continue
                    // Times are minutes from midnight; a session ends no later than the day does.
                    val end = session.num("EndTime")?.toInt()?.coerceAtMost(24 * 60) ?: continue
                    // Sessions with no positive length, or with a negative start, give nothing.
                    if (end <= start || start < 0) continue

                    val capacity = session.num("Capacity") ?: 0.0
                    val rate = hourlyCost(session, step)

                    // The booking length in hours: the API's `Interval`, falling back to the
                    // day's slot step; at least one hour.
                    val duration = maxOf(1.0, (session.num("Interval") ?: step.toDouble()) / 60)

                    var t = start
                    while (t < end) {
                        // The first session in the list that covers a start keeps it; later
                        // overlapping sessions of the same court add nothing for that start.
                        if (t !in sessions) {
                            sessions[t] = Claim(category, capacity, rate, session.text("ID"), session.num("SubCategory")?.toInt() ?: 0)
                            bucket.sellable += t
                            if (rate != null) {
                                when {
                                    capacity > 0 -> {
                                        // Keep the cheapest directly bookable rate heard for this start.
                                        val held = bucket.freeCost[t]
                                        if (held == null || rate < held) bucket.freeCost[t] = rate
                                    }
                                    // A priced span without capacity; only Category 1000 counts as booked.
                                    else ->
                                        bucket.paidCost.getOrPut(t) { mutableListOf() }.add(
                                            Paid(rate, duration, booked = category == CATEGORY_BOOKED, from = start, to = end, total = rate * duration))
                                }
                            }
                        }
                        // Starts are walked on the step grid from the session's own start, so a
                        // session of 90 minutes with a 60-minute step claims two starts, at 0 and
                        // 60 minutes in.
                        t += step
                    }
                }

                // Every bookable (Category 0) start with capacity becomes a one-step slot.
                for ((t, claim) in sessions) {
                    // Booked, closed and uncategorised starts are already counted as sellable but
                    // never become slots.
                    if (claim.category != CATEGORY_BOOKABLE) continue
                    if (claim.capacity <= 0) continue
                    val cost = claim.cost
                    bucket.slots += Slot(
                        id,
                        t,
                        t + step,
                        cost?.let(::toPence),
                        claim.sessionId,
                        claim.sub,
                    )
                }

            }
        }

        // Assemble one availability day per date.
        val out = mutableMapOf<String, AvailabilityDay>()
        for ((date, bucket) in byDate) {
            val openings = bucket.sellable.sorted()
            // Resolved own rates of every opening feed the pence set that unblend checks against.
            val resolved = openings.map { ownRate(bucket, it) }
            val rates =
                resolved.filter { it != 0.0 }.map(::toPence).toSet()
            // When every directly costed start of the date is free, unpriced starts are free too.
            val clean =
                bucket.freeCost.isNotEmpty() && bucket.freeCost.values.all { it == 0.0 }

            val price = openings.mapNotNull { t ->
                if (bucket.freeCost[t] == 0.0) return@mapNotNull t to 0
                val own = ownRate(bucket, t)
                val p =
                    own.takeIf { it != 0.0 }
                        ?: bookedRate(unblend(paid(bucket, t), t, { ownRate(bucket, it) }, step, rates))
                            .takeIf { it != 0.0 }
                        ?: bookedRate(paid(bucket, t))
                // A start with no rate from any source is dropped from the map, unless every
                // directly costed start of the date is free, in which case it is listed at 0.
                if (p != 0.0) t to toPence(p) else if (clean) t to 0 else null
            }.toMap()

            // Slots are ordered by start time, then court id, so output order doesn't depend on
            // map iteration.
            val slots = bucket.slots.sortedWith(compareBy({ it.start }, { it.courtId }))

            out[date] = AvailabilityDay(
                venueId = venueId,
                date = date,
                stepMinutes = step,
                courts = courts.toList(),
                slots = slots,
                sellable = openings,
                prices = price,
                openFrom = openingFrom,
                openTo = openingTo,
                venueGuid = groupId,
            )
        }
        return out
    }

    /** Everything collected for one date, shared across its courts. */
    private class Bucket {
        val slots = mutableListOf<Slot>()
        val sellable = mutableSetOf<Int>()
        /** The cheapest directly bookable (capacity > 0) rate heard for each start. */
        val freeCost = mutableMapOf<Int, Double>()
        /** Every priced capacity-0 span covering each start. */
        val paidCost = mutableMapOf<Int, MutableList<Paid>>()
    }

    /** The session that claimed a start. */
    private class Claim(
        val category: Int?,
        val capacity: Double,
        val cost: Double?,
        val sessionId: String?,
        val sub: Int,
    )

    /** A priced capacity-0 span covering one start, with its hourly cost. */
    data class Paid(
        val cost: Double,
        val span: Double,
        val booked: Boolean,
        val from: Int,
        val to: Int,
        val total: Double,
    )

    /** The booked (Category 1000) spans covering [hour]. */
    private fun paid(bucket: Bucket, hour: Int): List<Paid> =
        bucket.paidCost[hour].orEmpty().filter { it.booked }

    /**
     * An hour's own rate - its directly costed non-zero rate where one exists, else the rate of
     * its booked single-hour spans. 0 when neither is known.
     */
    private fun ownRate(bucket: Bucket, hour: Int): Double {
        // A directly costed 0 is not an own rate here, so a free start falls back to its booked
        // single-hour spans.
        bucket.freeCost[hour]?.takeIf { it != 0.0 }?.let { return it }
        // Multi-hour spans are left out so a blended price never poses as a one-step rate.
        return bookedRate(paid(bucket, hour).filter { it.span <= 1 })
    }

    /**
     * The hourly rate of [session]: its `Cost` when it has capacity, else `CourtCost` plus
     * `LightingCost`, spread over its `Interval` in hours (at least one).
     * Null when unpriced; 0 only for a free session with capacity.
     */
    internal fun hourlyCost(session: JsonObject, stepMinutes: Int): Double? {
        // Example: Cost 15 with Interval 90 gives 15 / 1.5 = 10.0 an hour; an Interval under 60
        // still divides by one hour.
        val hours = maxOf(1.0, (session.num("Interval") ?: stepMinutes.toDouble()) / 60)
        val capacity = session.num("Capacity") ?: 0.0

        val cost: Double? = when {
            // A literal price on a directly bookable span.
            capacity > 0 -> session.num("Cost")
            // A `Capacity:0` span: court and lighting cost together.
            else -> {
                val court = session.num("CourtCost") ?: 0.0
                val lighting = session.num("LightingCost") ?: 0.0
                court + lighting
            }
        }

        if (cost == null) return null
        val rate = cost / hours
        // Catches an infinite or NaN rate, which num cannot produce but the sum of two large costs
        // can.
        if (rate !in -Double.MAX_VALUE..Double.MAX_VALUE) return null
        // A literal 0 is only meaningful when the span is directly bookable.
        if (rate == 0.0) return if (capacity > 0) 0.0 else null
        // Negative rates are rejected.
        if (rate <= 0) return null

        return rate
    }

    /**
     * Recovers a one-step rate for [t] from booked multi-hour spans by subtracting the own
     * rates of their other steps. A recovered rate is kept only when it is one of the [rates]
     * (in pence) seen elsewhere on the date.
     */
    internal fun unblend(
        list: List<Paid>,
        t: Int,
        own: (Int) -> Double,
        stepMinutes: Int,
        rates: Set<Int>,
    ): List<Paid> {
        val rows = mutableListOf<Paid>()
        for (blend in list) {
            if (blend.span <= 1) continue
            // With a step of 60, a span from 600 to 780 must have Interval 180 (span 3.0); any
            // mismatch between the minutes and the span makes subtraction unreliable, so the span
            // is skipped.
            if ((blend.to - blend.from).toDouble() != blend.span * 60) continue // inexact fractional span
            var known = 0.0
            var unknown = false
            var from = blend.from
            while (from < blend.to) {
                if (from != t) {
                    val v = own(from)
                    // One step with no own rate leaves two unknowns, so this span yields nothing.
                    if (v == 0.0) { unknown = true; break } // a hole - no unique recovery
                    known += v
                }
                from += stepMinutes
            }
            // Round to whole pence, half up.
            val recovered = if (unknown) 0.0 else jsRound((blend.total - known) * 100) / 100
            // Only keep a recovered rate the date itself prices elsewhere.
            if (recovered > 0 && toPence(recovered) in rates) {
                rows += Paid(recovered, 1.0, booked = true, from = t, to = t + stepMinutes, total = recovered)
            }
        }
        return rows
    }

    /**
     * The most common cost in [list], counting only single-hour spans when there are any.
     * Ties break toward the higher price; 0 for an empty list.
     */
    internal fun bookedRate(list: List<Paid>): Double {
        if (list.isEmpty()) return 0.0
        // Single-hour spans win outright; longer spans are counted only when there are none.
        val pool = list.filter { it.span <= 1 }.ifEmpty { list }
        val counts = mutableMapOf<Double, Int>()
        for (paid in pool) counts[paid.cost] = (counts[paid.cost] ?: 0) + 1

        var best = 0.0
        for ((cost, n) in counts) {
            val bn = counts[best] ?: 0
            // Example: costs 8, 10, 10, 12, 12 give 12, since 10 and 12 both appear twice and the
            // higher wins.
            if (n > bn || (n == bn && cost > best)) best = cost
        }
        return best
    }

    /** Convert a rate to whole pence for stable keys/labels (floating point can drift by fractions). */
    internal fun toPence(pounds: Double): Int = jsRound(pounds * 100).toInt()

    // Rounds half up, toward positive infinity, like JavaScript's Math.round.
    private fun jsRound(x: Double): Double = kotlin.math.floor(x + 0.5)

    // ── JSON helpers ──────────────────────────────────────────────────────────

    private fun JsonObject.array(key: String): List<JsonElement> =
        (this[key] as? JsonArray)?.toList() ?: emptyList()

    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content?.takeIf { it.isNotEmpty() }

    /**
     * Number extraction: accept a number, or a numeric STRING (trimmed, parsed as a double).
     * A non-finite result is null.
     */
    private fun JsonObject.num(key: String): Double? {
        val primitive = this[key] as? JsonPrimitive ?: return null
        val value: Double? = if (primitive.isString) {
            // A blank string is null rather than zero.
            primitive.content.trim().takeIf { it.isNotEmpty() }?.toDoubleOrNull()
        } else {
            primitive.doubleOrNull
        }
        // Non-finite strings like "NaN" or "Infinity" parse but are rejected here.
        return value?.takeIf { it.isFinite() }
    }

    // ── ClubSpark endpoint ──────────────────────────────────────────────────

    // The system property dorvoro.clubspark points this at a local stand-in; unset, the real API.
    val API_BASE get() = System.getProperty("dorvoro.clubspark") ?: "https://api.clubspark.uk"
}
