package app.dorvoro.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingStatus
import app.dorvoro.domain.BookingSystem
import app.dorvoro.domain.Venue
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Best-effort reconciliation of a user's future bookings against the provider, one venue at a time.
 *
 * Throttled per user: [due] tells whether a sync may run, [mark] records that one did.
 */
internal class BookingsSyncer(
    context: Context,
    private val uid: String,
    private val user: UserRepository,
) {
    private val reader = BookingsReader(context)
    private val rules = VenueRulesStore.get(context)
    private val prefs: SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Whether enough time has passed since this user's last sync. */
    fun due(nowMs: Long): Boolean = nowMs - prefs.getLong(uid, 0L) >= THROTTLE_MS

    /** Records a sync for this user at [nowMs]. */
    fun mark(nowMs: Long) {
        prefs.edit().putLong(uid, nowMs).apply()
    }

    /** Which venues this user watches that are actually provider-backed, widened by where they currently hold. */
    fun venues(saved: List<String>, directory: List<Venue>, stored: List<Booking>, today: String): List<Venue> {
        // Venues where the user holds a confirmed booking today or later are kept even if no
        // longer saved, so those bookings still get reconciled. Dates compare as strings, which
        // orders correctly only for a fixed-width year-first format.
        val live = stored.filter { it.status == BookingStatus.CONFIRMED && it.date >= today }.map { it.venueId }
        val ids = (saved + live).distinct()
        // Ids missing from the directory are dropped, as are venues on any other booking system.
        return ids.mapNotNull { id -> directory.find { it.id == id } }.filter { it.system == BookingSystem.CLUBSPARK }
    }

    /** The bookings they already hold, to tell new from existing. */
    suspend fun stored(): List<Booking> = user.bookings().first()

    /**
     * Reconcile each venue and return the ones whose bookings could not be fully read, i.e. whose reading
     * [BookingSync.complete] rejects. Returns nothing when the stored bookings themselves cannot be read.
     */
    suspend fun sync(venues: List<Venue>, today: String, nowMinute: Int): List<Venue> {
        if (venues.isEmpty()) return emptyList()
        // A failed read of stored bookings skips every venue rather than reconciling against an
        // empty list, which would make every held booking look new.
        val stored = runCatching { stored() }.getOrElse { bad ->
            Log.w(TAG, "stored bookings unreadable, not syncing", bad)
            return emptyList()
        }
        return venues.filter { venue ->
            val read = reader.upcoming(venue.slug)
            // An incomplete reading is reported back and nothing is written for that venue, so a
            // partial page never removes or changes held bookings.
            if (BookingSync.complete(read) == null) return@filter true
            // Rules are refreshed only for venues whose bookings read fully.
            readRules(venue)
            // Writes are saved one at a time; a failed save is logged and the rest still go ahead.
            val writes = BookingSync.reconcile(venue.id, stored, read, today, nowMinute)
            Log.d(TAG, "${venue.id}: ${writes.size} to write")
            writes.forEach { save(it) }
            false
        }
    }

    /**
     * Read a venue's rules when they are due and keep them.
     *
     * A page that cannot be read leaves the rules already held in place.
     */
    private suspend fun readRules(venue: Venue) {
        val time = System.currentTimeMillis()
        if (!rules.due(venue.id, time)) return
        val answer = reader.settings(venue.slug) ?: return
        rules.save(venue.id, answer, time)
        Log.d(TAG, "${venue.id} rules: coach=${answer.coach} roles=${answer.roles} → ${answer.rules()}")
    }

    /** Every session booked at a venue on a day, or `null` when the day cannot be read. */
    suspend fun bookedSessions(slug: String, date: String): List<BookedSession>? = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL(BookedSessions.url(slug, date)).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.setRequestProperty("Accept", "application/json")
                // Any status but 200 counts as an unreadable day, the same as a thrown error.
                if (connection.responseCode != 200) return@runCatching null
                BookedSessions.parse(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                connection.disconnect()
            }
        }.onFailure { Log.w(TAG, "day data failed", it) }.getOrNull()
    }

    /** Best effort: a booking that fails to save is only logged. */
    suspend fun save(b: Booking) {
        runCatching { user.saveBooking(b) }.onFailure { Log.w(TAG, "booking save failed", it) }
    }

    fun close() = reader.close()

    companion object {
        private const val TAG = "BookingsSyncer"
        private const val FILE = "bookings-sync"
        // Ten minutes: 10 × 60,000 = 600,000 ms.
        private const val THROTTLE_MS = 10 * 60_000L

        // Clears the throttle so this user's next sync is due at once.
        fun forget(context: Context, uid: String) {
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().remove(uid).apply()
        }
    }
}
