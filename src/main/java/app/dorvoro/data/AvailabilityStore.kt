package app.dorvoro.data

import android.util.Log

import app.dorvoro.domain.IsoDates
import app.dorvoro.domain.Venue

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Live availability from ClubSpark.
 *
 * Every request identifies the app and backs off when ClubSpark refuses it
 * (403/429); a failed fetch keeps the last reading (marked stale) rather than
 * blanking it. How long a result stays fresh is decided by the caller's expiry.
 */
object AvailabilityStore {

    private const val TAG = "AvailabilityStore"

    private val USER_AGENT = "DorvoRo-Android/0.1.0 (+https://homepage.example)"

    // At most this many fetches run at the same time.
    private const val PARALLEL = 4

    private const val BACKOFF_MIN_MS = 60_000L
    private const val BACKOFF_MAX_MS = 15 * 60_000L

    /**
     * SupervisorJob keeps one failed fetch from cancelling the others sharing this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val parallel = Semaphore(PARALLEL)

    private val _days = MutableStateFlow<Map<String, Map<String, AvailabilityDay>>>(emptyMap())

    /** venueId -> isoDate -> day. */
    val days: StateFlow<Map<String, Map<String, AvailabilityDay>>> = _days.asStateFlow()

    // per venue+date: when its data stops being fresh
    private val expires = HashMap<String, Long>()

    // Fetches in flight, keyed by venue and date window rather than per date.
    private val inFlight = HashMap<String, Job>()

    // Counters for the log and the backoff state; only touched under the lock.
    private var ok = 0
    private var refused = 0 // 403/429
    private var failed = 0 // everything else
    private var backoffUntil = 0L
    private var backoffMs = 0L

    /** Returns a job when a fetch was started or is already running, null when only the cache or a standing backoff answered. */
    fun request(venue: Venue, dates: List<String>, force: Boolean, expiry: (String, Long) -> Long): Job? {
        synchronized(this) {
            val now = System.currentTimeMillis()
            // While backing off, start nothing.
            if (now < backoffUntil) return null

            // A date is due when it has no expiry yet or its expiry has passed; force fetches
            // every date asked for regardless.
            val wanted = if (force) dates else dates.filter { (expires[key(venue.id, it)] ?: 0L) <= now }
            if (wanted.isEmpty()) return null

            // One request per window of dates, keyed on its endpoints so that
            // callers asking for the same window share one fetch.
            val from = wanted.min()
            val to = wanted.max()
            val key = "${venue.id} $from $to"
            // A finished job left in the map is ignored, so a new fetch starts in its place.
            inFlight[key]?.takeIf { it.isActive }?.let { return it }
            val job = scope.launch {
                // The permit is held for the whole fetch, so no more than PARALLEL network calls
                // overlap.
                parallel.withPermit { fetch(venue, from, to, expiry) }
            }
            inFlight[key] = job
            // The lock is taken again here because completion can run on another thread after
            // request has returned.
            job.invokeOnCompletion { synchronized(this) { inFlight.remove(key) } }
            return job
        }
    }

    private fun fetch(venue: Venue, from: String, to: String, expiry: (String, Long) -> Long) {
        // Every date from the first to the last is covered, including gaps the caller did not ask
        // for; e.g. from the 3rd to the 5th gives three dates.
        val wanted = (0..IsoDates.daysBetween(from, to)).map { IsoDates.addDays(from, it) }
        // A failed request is logged and treated as an unreadable answer.
        val (status, body) = runCatching {
            get(VenueSessions.url(venue.slug, from, to))
        }.onFailure { Log.w(TAG, "${venue.id} $from–$to failed", it) }.getOrDefault(0 to null)
        val parsed = body?.let { VenueSessions.parse(it, venue.id, venue.openFrom, venue.openTo) }
        val now = System.currentTimeMillis()

        if (parsed == null) {
            synchronized(this) {
                when (status) {
                    403, 429 -> {
                        refused++
                        backoffMs = (backoffMs * 2).coerceIn(BACKOFF_MIN_MS, BACKOFF_MAX_MS)
                        backoffUntil = now + backoffMs
                        Log.w(TAG, "ClubSpark said $status; waiting ${backoffMs / 1000}s " +
                                "(refused $refused, failed $failed, ok $ok)")
                    }
                    else -> {
                        failed++
                        Log.w(TAG, "${venue.id} $from–$to: status $status, unreadable " +
                                "(refused $refused, failed $failed, ok $ok)")
                    }
                }
            }
            // Keep what we had, but mark the affected dates stale.
            _days.update { current ->
                val mine = current[venue.id] ?: return@update current
                current + (venue.id to mine.mapValues { (d, day) ->
                    if (d in wanted) day.copy(stale = true) else day
                })
            }
            return
        }

        // Dates the response left out still get a day, shaped like the first
        // day it did return (or the venue's own hours), with nothing free.
        val sample = parsed.values.firstOrNull()
        val mine = wanted.associateWith { iso ->
            parsed[iso] ?: AvailabilityDay(
                venueId = venue.id,
                date = iso,
                stepMinutes = sample?.stepMinutes ?: AvailabilityDay.DEFAULT_STEP_MINUTES,
                courts = sample?.courts ?: emptyList(),
                sellable = emptyList(),
                slots = emptyList(),
                openFrom = sample?.openFrom ?: venue.openFrom,
                openTo = sample?.openTo ?: venue.openTo,
                venueGuid = sample?.venueGuid,
            )
        }
        synchronized(this) {
            ok++
            backoffMs = 0
            // Expiry is recorded only after a readable answer, so failed dates stay due and are
            // retried on the next request.
            for (d in wanted) expires[key(venue.id, d)] = expiry(d, now)
        }
        _days.update { current ->
            val have = current[venue.id].orEmpty()
            // Newly fetched days replace older ones for the same date, and dates outside this
            // window are kept.
            current + (venue.id to have + mine)
        }
    }

    private fun get(url: String): Pair<Int, String?> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", USER_AGENT)
            val status = connection.responseCode
            // Any status other than 200 returns no body, so redirects and other 2xx answers are
            // treated as unreadable.
            if (status != 200) return status to null
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return status to body
        } finally {
            // The connection is released on every path, including the early return and a thrown
            // read error.
            connection.disconnect()
        }
    }

    private fun key(venueId: String, isoDate: String) = "${venueId}_$isoDate"
}
