// Stand-in for the ClubSpark availability server (GetVenueSessions), which can't be reached from
// here: a small HTTP server on 127.0.0.1 that computes each asked day's sessions from a data file
// of venues, courts, opening hours, prices, closures and booked sessions (stubs/clubspark/data.json).
package stubs.clubspark

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Answers `GET /v0/VenueBooking/{slug}/GetVenueSessions?resourceID=&startDate=&endDate=&roleId=`,
 * the same for the API address and the site address.
 *
 * Each court's day is walked in steps of [STEP] minutes through its opening hours: booked sessions
 * (Category 1000) are listed whole, and the other steps join into closed (8000) and bookable (0)
 * sessions, a new one wherever the hourly price changes. [book] and [cancel] change the booked
 * sessions the way a venue's own pages would.
 */
object AvailabilityServer {

    /** The data file, relative to the project root. */
    const val DATA = "stubs/clubspark/data.json"

    /** The app's setting that points its ClubSpark addresses at this server. */
    const val PROPERTY = "dorvoro.clubspark"

    private const val STEP = 60

    private var server: HttpServer? = null
    private var venues: Map<String, Venue> = emptyMap()
    private val added = mutableListOf<Span>()
    private val cancelled = mutableSetOf<String>()

    /**
     * Serves [data] on a free port, sets [PROPERTY] and returns the base address, e.g.
     * `http://127.0.0.1:41234`. A server already running is kept and its address returned.
     */
    @Synchronized
    fun start(data: File = File(DATA)): String {
        server?.let { return base(it) }
        venues = Json { ignoreUnknownKeys = true }.decodeFromString<Data>(data.readText()).venues.associateBy { it.slug }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/v0/VenueBooking/") { exchange ->
            try { answer(exchange) } finally { exchange.close() }
        }
        http.start()
        server = http
        return base(http).also { System.setProperty(PROPERTY, it) }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Books [courtId] on [date] from [from] to [to] (minutes); returns the session's GUID. */
    @Synchronized
    fun book(courtId: String, date: String, from: Int, to: Int): String =
        UUID.randomUUID().toString().also { added += Span(courtId, date = date, from = from, to = to, id = it) }

    /** Cancels the booked session [guid], whether made by [book] or listed in the data. */
    @Synchronized
    fun cancel(guid: String) {
        cancelled += guid
    }

    private fun base(http: HttpServer) = "http://127.0.0.1:${http.address.port}"

    private fun answer(exchange: HttpExchange) {
        // /v0/VenueBooking/{slug}/GetVenueSessions
        val parts = exchange.requestURI.path.split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val venue = venues[parts.getOrNull(3)]
        val from = runCatching { LocalDate.parse(query["startDate"]) }.getOrNull()
        val to = runCatching { LocalDate.parse(query["endDate"]) }.getOrNull()
        val (status, body) = when {
            exchange.requestMethod != "GET" -> 405 to ""
            parts.size != 5 || parts[4] != "GetVenueSessions" || venue == null -> 404 to ""
            from == null || to == null -> 400 to ""
            else -> 200 to synchronized(this) { sessions(venue, from.datesUntil(to.plusDays(1)).toList()) }.toString()
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    /** The `GetVenueSessions` body for [venue] over [dates]. */
    private fun sessions(venue: Venue, dates: List<LocalDate>): JsonObject = buildJsonObject {
        put("MinimumInterval", STEP)
        dates.minOfOrNull { venue.hoursOn(it)[0] }?.let { put("EarliestStartTime", it) }
        dates.maxOfOrNull { venue.hoursOn(it)[1] }?.let { put("LatestEndTime", it) }
        putJsonArray("ResourceGroups") {
            addJsonObject { put("ID", venue.group); put("Name", "Default"); put("SortOrder", 0) }
        }
        putJsonArray("Resources") {
            for (court in venue.courts) addJsonObject {
                put("ID", court.id)
                put("Name", court.name)
                put("Lighting", if (court.lit) 1 else 0)
                put("Surface", court.surface)
                put("ResourceGroupID", venue.group)
                putJsonArray("Days") {
                    for (date in dates) addJsonObject {
                        put("Date", "${date}T00:00:00")
                        putJsonArray("Sessions") { day(venue, court, date).forEach { add(it) } }
                    }
                }
            }
        }
    }

    /** One court's sessions on [date], in start order. */
    private fun day(venue: Venue, court: Court, date: LocalDate): List<JsonObject> {
        val (open, close) = venue.hoursOn(date)
        val booked = (venue.booked + added)
            .filter { it.court == court.id && it.on(date) }
            .map { it to (it.id ?: guid("${court.id} $date ${it.from}")) }
            .filter { it.second !in cancelled }
        val closed = venue.closed.filter { (it.court ?: court.id) == court.id && it.on(date) }
        // Null for a closed step, else its hourly price.
        val kind = { t: Int -> if (closed.any { t in it.from until it.to }) null else venue.price(t) }
        val out = booked.map { (span, id) ->
            buildJsonObject {
                put("ID", id)
                put("Category", 1000)
                put("SubCategory", 0)
                put("StartTime", span.from)
                put("EndTime", span.to)
                put("Capacity", 0)
                put("CourtCost", (span.from until span.to step STEP).sumOf { venue.price(it) })
                put("LightingCost", 0)
                put("Interval", span.to - span.from)
            }
        }.toMutableList()
        val steps = (open until close step STEP).filter { t -> booked.none { t in it.first.from until it.first.to } }
        var i = 0
        while (i < steps.size) {
            val start = steps[i]
            val cost = kind(start)
            var end = start + STEP
            while (++i < steps.size && steps[i] == end && kind(end) == cost) end += STEP
            out += buildJsonObject {
                if (cost == null) {
                    put("Name", "Closed")
                    put("Category", 8000)
                    put("Capacity", 0)
                } else {
                    put("ID", guid("${court.id} $date $start"))
                    put("Category", 0)
                    put("SubCategory", 0)
                    put("Capacity", 1)
                    put("Cost", cost)
                    put("Interval", STEP)
                }
                put("StartTime", start)
                put("EndTime", end)
            }
        }
        return out.sortedBy { it.getValue("StartTime").jsonPrimitive.int }
    }

    private fun guid(seed: String) = UUID.nameUUIDFromBytes(seed.toByteArray()).toString()

    @Serializable
    private class Data(val venues: List<Venue>)

    @Serializable
    private class Venue(
        val slug: String,
        val group: String,
        val hours: List<List<Int>>,
        val prices: List<Price>,
        val courts: List<Court>,
        val booked: List<Span> = emptyList(),
        val closed: List<Span> = emptyList(),
    ) {
        fun hoursOn(date: LocalDate) = hours[date.dayOfWeek.value - 1]

        fun price(minute: Int) = prices.last { it.from <= minute }.cost
    }

    @Serializable
    private class Price(val from: Int, val cost: Double)

    @Serializable
    private class Court(val id: String, val name: String, val surface: Int, val lit: Boolean)

    /** A session span: weekly on [days] (1 = Monday) or once on [date]; [court] null for every court. */
    @Serializable
    private class Span(
        val court: String? = null,
        val days: List<Int> = emptyList(),
        val date: String? = null,
        val from: Int,
        val to: Int,
        val id: String? = null,
    ) {
        fun on(day: LocalDate) = date == day.toString() || day.dayOfWeek.value in days
    }
}
