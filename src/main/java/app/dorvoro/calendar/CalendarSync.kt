package app.dorvoro.calendar

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.util.Log

import androidx.core.content.ContextCompat

import app.dorvoro.data.BookingCalendar
import app.dorvoro.data.UserRepository
import app.dorvoro.data.VenueDirectory
import app.dorvoro.domain.Booking
import app.dorvoro.domain.Venue
import app.dorvoro.push.Reminders

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import com.google.firebase.auth.FirebaseAuth

/**
 * Copies the member's bookings onto a phone calendar of their own choosing.
 *
 * The plan is made by [BookingCalendar]; this is the plumbing around it: the permission, the
 * settings, and a file in the no-backup directory recording which events were written, so
 * they are updated rather than written again after the app restarts.
 *
 * Settings live in the same file as the record of what we've written.
 */
object CalendarSync {

    private const val TAG = "CalendarSync"
    private const val ZONE = "Europe/London"
    private const val FILE = "calendar.json"
    /** The account type of Google calendars, which CalendarContract has no public name for. */
    private const val ACCOUNT_TYPE_GOOGLE = "com.google"

    data class Settings(
        val on: Boolean = false,
        val calendarId: Long? = null,
        /** Passed on to [BookingCalendar.events] when planning the events. */
        val pins: Boolean = false,
    )

    /**
     * A calendar as the phone describes it. `account` is the account name behind it, or empty
     * when the phone gives none.
     */
    data class PhoneCalendar(
        val id: Long,
        val name: String,
        val account: String,
        val color: Int,
        val primary: Boolean,
        val google: Boolean,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Whether the saved state has been read from disk yet. */
    @Volatile
    private var loaded = false

    @Volatile
    private var started = false

    private val settings = MutableStateFlow(Settings())

    /** Bumped by [poke] to force another sync pass. */
    private val pokes = MutableStateFlow(0)
    fun poke() {
        pokes.update { it + 1 }
    }

    fun settings(context: Context): StateFlow<Settings> {
        load(context)
        return settings
    }

    /** The permissions the feature needs: reading and writing the phone's calendars. */
    val permissions: Array<String> = arrayOf(
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR,
    )

    fun hasAccess(context: Context): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /** Turn the feature on and point it at [calendarId]. */
    fun turnOn(context: Context, calendarId: Long) = change(context) { it.copy(on = true, calendarId = calendarId) }

    /** Turn it off. The chosen calendar is remembered so the next "on" starts where it left
     *  off. */
    fun turnOff(context: Context) = change(context) { it.copy(on = false) }

    /** Set whether the booking's gate PIN is written into the event notes; see [Settings.pins]. */
    fun setPins(context: Context, pins: Boolean) = change(context) { it.copy(pins = pins) }

    /** Start the engine. Only the first call has any effect. */
    fun start(context: Context) {
        // The flag is checked and set under one lock, so two racing callers cannot both start a
        // collector.
        synchronized(this) { if (started) return else started = true }
        val app = context.applicationContext
        load(app)

        // Empty venue lists are skipped, so the first pass waits until venues are known rather
        // than planning against none.
        val venues = VenueDirectory.get(app).venues.filter { it.isNotEmpty() }

        // The signed-in member's bookings. A failing subscription ends only for that sign-in;
        // the next sign-in starts a fresh one.
        val bookings = signedIn().flatMapLatest { uid ->
            if (uid == null) flowOf(emptyList())
            else UserRepository(uid).bookings().catch { Log.w(TAG, "calendar sync stopped for this sign-in", it) }
        }

        scope.launch {
            // Any change to bookings, venues, settings or pokes triggers a full pass. Because of
            // conflate, a burst of changes during a slow pass collapses into a single pass using
            // the latest values.
            combine(bookings, venues, settings, pokes) { b, v, s, _ ->
                Triple(b, v, s)
            }.conflate().collect { (b, v, s) ->
                // One bad pass must not end the sync for the rest of the session.
                runCatching { sync(app, b, v.associateBy { it.id }, s) }
                    .onFailure { Log.w(TAG, "calendar sync failed", it) }
            }
        }
    }

    /**
     * Clear the settings and the saved state, and delete every event this app has written
     * whose link points at a booking.
     */
    fun forget(context: Context) {
        load(context)
        // Settings, records and the file are cleared under the same lock that writes use, so a
        // write that runs at the same time cannot bring the old state back.
        synchronized(this) {
            settings.value = Settings()
            records = Records()
            file(context).delete()
        }
        if (!hasAccess(context)) return
        runCatching {
            val cr = context.contentResolver
            val ids = buildList {
                cr.query(
                    Events.CONTENT_URI,
                    arrayOf(Events._ID, Events.CUSTOM_APP_URI),
                    "${Events.CUSTOM_APP_PACKAGE} = ? AND ${Events.DELETED} = 0",
                    arrayOf(context.packageName),
                    null,
                )?.use { c ->
                    while (c.moveToNext()) {
                        // Only events whose link opens a booking are removed.
                        val link = c.getString(1) ?: continue
                        // The package filter alone is not enough; events whose link does not point
                        // at a booking are kept.
                        if (!link.startsWith("dorvoro://bookings")) continue
                        add(c.getLong(0))
                    }
                }
            }
            ids.forEach { delete(cr, it) }
        }.onFailure { Log.w(TAG, "calendar events not removed", it) }
    }

    /** The calendars the phone lets us write to and that sync events: primary Google
     *  calendars first, then other Google ones, then by account, primary and name. */
    fun calendars(context: Context): List<PhoneCalendar> {
        if (!hasAccess(context)) return emptyList()
        val columns = arrayOf(
            Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME,
            Calendars.ACCOUNT_TYPE, Calendars.CALENDAR_COLOR, Calendars.IS_PRIMARY,
        )
        val found = buildList {
            context.contentResolver.query(
                Calendars.CONTENT_URI,
                columns,
                "${Calendars.CALENDAR_ACCESS_LEVEL} >= ? AND ${Calendars.SYNC_EVENTS} = 1",
                arrayOf(Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
                null,
            )?.use { c ->
                while (c.moveToNext()) add(
                    PhoneCalendar(
                        id = c.getLong(0),
                        name = c.getString(1) ?: c.getString(2) ?: "Calendar",
                        account = c.getString(2) ?: "",
                        color = c.getInt(4),
                        primary = c.getInt(5) == 1,
                        google = c.getString(3) == ACCOUNT_TYPE_GOOGLE,
                    ),
                )
            }
        }
        return found.sortedWith(
            compareBy(
                { !it.primary || !it.google },  // primary Google calendars first
                { !it.google },
                { it.account },
                { !it.primary },
                { it.name },
            ),
        )
    }

    // ---- the engine -----------------------------------------------------------------

    private fun sync(context: Context, b: List<Booking>, v: Map<String, Venue>, s: Settings) {
        if (!hasAccess(context)) return
        val cr = context.contentResolver
        val now = System.currentTimeMillis()
        var r = synchronized(this) { records }

        // A chosen calendar that is no longer writable or no longer listed counts as no target,
        // which takes the same path as turning the feature off.
        val target = s.takeIf { it.on }?.calendarId?.takeIf { id -> calendars(context).any { it.id == id } }

        // (0) The calendar last written to is no longer the target: remove the future events
        //     still ours there and start afresh.
        if (r.calendarId != null && r.calendarId != target) {
            // Only ids this app recorded and still finds on the old calendar are deleted, so
            // events the user removed or moved elsewhere are left alone. Past events stay where
            // they are.
            val alive = owned(cr, r.calendarId, r.made.map { it.eventId })
            r.made.filter { it.end > now && it.eventId in alive }.forEach { delete(cr, it.eventId) }
            // Dismissed keys belong to the old calendar, so they are dropped along with the made
            // list; nothing carries over to the new target.
            r = Records()
        }

        if (target == null) {
            // Off, or the chosen calendar is gone: save what's left and stop.
            save(context, r)
            return
        }

        // (1) Nothing written yet: adopt this app's future events already on the chosen
        //    calendar.
        if (r.calendarId == null) {
            // Adopting first means a reinstall, or wiped state, updates events already on the
            // calendar instead of writing each booking a second time.
            r = Records(calendarId = target, made = adopt(context, cr, target, now))
        }

        // (2) Events no longer found on the calendar are not ours any more; the future ones
        //    count as dismissed.
        val kept = owned(cr, target, r.made.map { it.eventId })
        // An event the user deleted on the phone drops out of the made list here. If it was still
        // in the future, its key is added to dismissed so the planner does not write it again.
        var (alive, relinquished) = r.made.partition { it.eventId in kept }
        var dismissed = r.dismissed + relinquished.filter { it.end > now }.map { it.key }
        // (3) Plan the calendar we have against the one the bookings call for.
        val changes = BookingCalendar.changes(
            now,
            BookingCalendar.events(now, b, v, Reminders.london, s.pins),
            alive,
            dismissed,
        )

        // (4) Apply, keeping a record only of what was written.
        val survivors = alive.associateBy { it.key }.toMutableMap()
        // Forgotten entries leave the record but their events stay on the calendar, unlike entries
        // in remove, which are deleted first.
        changes.forget.forEach { survivors.remove(it.key) }
        changes.remove.forEach {
            // A failed delete is still dropped from the record, so a later pass never retries it.
            runCatching { delete(cr, it.eventId) }.onFailure { e -> Log.w(TAG, "delete failed", e) }
            survivors.remove(it.key)
        }
        changes.update.forEach { (made, want) ->
            val done = runCatching {
                // An update that touches no row means the event is gone. Its entry is dropped so
                // that a later pass can add it afresh instead of updating a missing id.
                cr.update(eventUri(made.eventId), values(context, want), null, null) > 0
            }.onFailure { Log.w(TAG, "update failed", it) }.getOrNull()
            // The stored end moves with the update because step (0) and the dismissed rule compare
            // against it. A failed update keeps the old entry, so a later pass retries it.
            if (done == true) survivors[want.key] = made.copy(version = want.version, end = want.end)
            else if (done == false) survivors.remove(want.key)
        }
        changes.add.forEach { e ->
            val id = runCatching {
                cr.insert(Events.CONTENT_URI, values(context, e).apply { put(Events.CALENDAR_ID, target) })
                    ?.let(ContentUris::parseId)
            }.onFailure { Log.w(TAG, "insert failed", it) }.getOrNull()
            // An insert that fails or returns no uri leaves no record, so the next pass plans the
            // event again.
            if (id != null) survivors[e.key] = BookingCalendar.Made(e.key, id, e.version, e.end)
        }
        // The dismissed set saved here is the planner's own, not the one built above, so the
        // planner decides which keys survive.
        save(context, Records(target, survivors.values.toList(), changes.dismissed))
    }

    private fun values(context: Context, e: BookingCalendar.Event) = ContentValues().apply {
        put(Events.TITLE, e.title)
        put(Events.EVENT_LOCATION, e.location)
        put(Events.DESCRIPTION, e.notes)
        put(Events.DTSTART, e.start)
        put(Events.DTEND, e.end)
        put(Events.EVENT_TIMEZONE, ZONE)
        put(Events.AVAILABILITY, Events.AVAILABILITY_BUSY)
        // Marks the event as this app's, so [adopt] and [forget] can find it again.
        put(Events.CUSTOM_APP_PACKAGE, context.packageName)
        put(Events.CUSTOM_APP_URI, link(e))
    }

    private fun link(e: BookingCalendar.Event) = Uri.parse("dorvoro://bookings").buildUpon()
        .appendQueryParameter("booking", e.bookingId)
        .appendQueryParameter("hour", e.hour.toString())
        .build()
        .toString()

    private fun eventUri(id: Long): Uri = ContentUris.withAppendedId(Events.CONTENT_URI, id)

    private fun delete(cr: ContentResolver, id: Long) = cr.delete(eventUri(id), null, null)

    /** Of [mine], the ids still present and not deleted on [calendar] whose link, if any, is
     *  ours. Queried in chunks of 200 ids. */
    private fun owned(cr: ContentResolver, calendar: Long, mine: List<Long>): Set<Long> {
        if (mine.isEmpty()) return emptySet()
        val found = mutableSetOf<Long>()
        // The ids are joined straight into the selection. Chunking keeps each IN list at 200 or
        // fewer, so 450 ids make three queries of 200, 200 and 50.
        mine.chunked(200).forEach { ids ->
            cr.query(
                Events.CONTENT_URI,
                arrayOf(Events._ID, Events.CUSTOM_APP_URI),
                "${Events._ID} IN (${ids.joinToString(",")}) AND ${Events.CALENDAR_ID} = ? AND ${Events.DELETED} = 0",
                arrayOf(calendar.toString()),
                null,
            )?.use { c ->
                while (c.moveToNext()) {
                    val u = c.getString(1)
                    // An event without a link is still counted as ours.
                    if (u == null || u.startsWith("dorvoro://bookings")) found += c.getLong(0)
                }
            }
        }
        return found
    }

    /** Claim this app's future events already on a just-chosen calendar, one per key. */
    private fun adopt(context: Context, cr: ContentResolver, calendar: Long, now: Long): List<BookingCalendar.Made> {
        val found = mutableListOf<BookingCalendar.Made>()
        cr.query(
            Events.CONTENT_URI,
            arrayOf(Events._ID, Events.CUSTOM_APP_URI, Events.DTEND),
            "${Events.CALENDAR_ID} = ? AND ${Events.CUSTOM_APP_PACKAGE} = ? AND ${Events.DELETED} = 0 AND ${Events.DTEND} > ?",
            arrayOf(calendar.toString(), context.packageName, now.toString()),
            null,
        )?.use { c ->
            while (c.moveToNext()) {
                val uri = Uri.parse(c.getString(1) ?: continue)
                val booking = uri.getQueryParameter("booking") ?: continue
                val hour = uri.getQueryParameter("hour")?.toIntOrNull()
                // A link with no usable hour, or whose hour gives no key, falls back to the bare
                // booking id as the key.
                val key = hour?.let { BookingCalendar.key(booking, it) ?: booking } ?: booking
                // The version is left empty so the planner is expected to see it as stale and
                // rewrite the adopted event with current details.
                found += BookingCalendar.Made(key, c.getLong(0), "", c.getLong(2))
            }
        }
        // When several events share a key, only the first one the cursor returns is claimed. The
        // others are neither tracked nor deleted.
        return found.distinctBy { it.key }
    }

    // ---- persistence ----------------------------------------------------------------

    private fun change(context: Context, f: (Settings) -> Settings) {
        load(context)
        synchronized(this) {
            settings.update(f)
            write(context)
        }
    }

    private fun save(context: Context, r: Records) {
        synchronized(this) {
            records = r
            write(context)
        }
    }

    private data class Records(
        val calendarId: Long? = null,
        val made: List<BookingCalendar.Made> = emptyList(),
        val dismissed: Set<String> = emptySet(),
    )

    private var records = Records()

    private fun file(context: Context) = File(context.noBackupFilesDir, FILE)

    private fun load(context: Context) {
        /**
         * This check runs without the lock for speed, and again inside the lock because two
         * callers may both pass it. The flag is set before reading, so a missing or unreadable
         * file is tried only once per process and leaves the defaults in place.
         */
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            loaded = true
            val o = runCatching { JSONObject(file(context).readText()) }.getOrNull() ?: return
            settings.update {
                Settings(o.optBoolean("on"), o.takeIf { it.has("calendarId") }?.getLong("calendarId"), o.optBoolean("pins"))
            }
            val made = o.optJSONArray("made") ?: JSONArray()
            val dismissed = o.optJSONArray("dismissed") ?: JSONArray()
            // "writtenTo" is the calendar the events were last written to, which may differ from
            // the chosen calendarId after the user switches calendars.
            val writtenTo = o.takeIf { it.has("writtenTo") }?.getLong("writtenTo")
            val parsedMade = (0 until made.length()).map { i ->
                val obj = made.getJSONObject(i)
                // Entries with no "key" fall back to "bookingId". Any other missing field throws,
                // which aborts the rest of the load and keeps the default records.
                BookingCalendar.Made(obj.optString("key").ifEmpty { obj.getString("bookingId") }, obj.getLong("eventId"), obj.getString("version"), obj.getLong("end"))
            }
            val parsedDismissed = (0 until dismissed.length()).map { dismissed.getString(it) }.toSet()
            records = Records(writtenTo, parsedMade, parsedDismissed)
        }
    }

    private fun write(context: Context) {
        val s = settings.value
        val o = JSONObject().put("on", s.on).put("pins", s.pins)
            .put("made", JSONArray(records.made.map {
                JSONObject().put("key", it.key).put("eventId", it.eventId)
                    .put("version", it.version).put("end", it.end)
            }))
            .put("dismissed", JSONArray(records.dismissed.toList()))
        s.calendarId?.let { o.put("calendarId", it) }
        records.calendarId?.let { o.put("writtenTo", it) }
        // Written to a temporary file and renamed, so a crash mid-write can't leave a
        // half-written state file behind.
        runCatching {
            val f = file(context)
            val tmp = File(f.parentFile, "$FILE.tmp")
            tmp.writeText(o.toString())
            // If the rename fails, the result is ignored and the old file stays in place.
            tmp.renameTo(f)
        }.onFailure { Log.w(TAG, "calendar state not saved", it) }
    }

    /** The signed-in user's uid, or null when nobody is signed in. */
    private fun signedIn(): Flow<String?> = callbackFlow {
        val auth = FirebaseAuth.getInstance()
        // The listener fires once on registration with the current user. Repeats of the same uid
        // are dropped so the bookings subscription is not restarted.
        val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser?.uid) }
        auth.addAuthStateListener(listener)
        awaitClose { auth.removeAuthStateListener(listener) }
    }.distinctUntilChanged()
}
