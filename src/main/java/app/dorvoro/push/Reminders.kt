/*
 * Turns booking data into local notification alarms and keeps them in step with the signed-in
 * user. start listens for account changes, combines that user's bookings, notification switches
 * and the venue directory, and passes them to BookingReminders.plan; schedule then arms one alarm
 * per planned reminder and saves the plan as JSON in shared preferences. When an alarm arrives,
 * show reads that saved plan back, posts the notification and records which booking ids it
 * covered, so later plans and re-armed alarms skip them. rearm and forget work only from the saved
 * plan.
 */
package app.dorvoro.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.dorvoro.MainActivity
import app.dorvoro.R
import app.dorvoro.data.BookingReminders
import app.dorvoro.data.UserRepository
import app.dorvoro.data.VenueDirectory
import com.google.firebase.auth.FirebaseAuth
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Plans the notifications BookingReminders computes and holds them on alarms. */
object Reminders {

    /** Europe/London time, the clock booking dates and minutes are read in. */
    val london = object : BookingReminders.LondonClock {
        private val zone = ZoneId.of("Europe/London")

        // Minutes past 1440 roll into later days: date D with minute 1500 gives 1500 / 1440 = 1
        // extra day and 1500 % 1440 = 60, so 01:00 on the day after D.
        override fun epochMs(date: String, minute: Int): Long =
            LocalDate.parse(date).plusDays(minute / 1440L).atTime(LocalTime.ofSecondOfDay(minute % 1440 * 60L))
                .atZone(zone).toInstant().toEpochMilli()

        override fun date(epochMs: Long): String =
            Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate().toString()

        // Inverse of epochMs within one day; 14:30 local time gives 14 * 60 + 30 = 870.
        override fun minute(epochMs: Long): Int =
            Instant.ofEpochMilli(epochMs).atZone(zone).toLocalTime().let { it.hour * 60 + it.minute }
    }

    /**
     * The plan and shown keys below live in this one preferences file, so clearing it drops both.
     */
    private const val PREFS = "reminders"
    private const val PLAN = "plan"
    private const val SHOWN = "shown"

    /** Alarms may arrive up to this much late. */
    private const val WINDOW_MS = 10 * 60 * 1000L

    private const val TAG = "Reminders"

    @Volatile
    private var started = false

    /**
     * SupervisorJob keeps a failure in one launched child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Idempotent: only the first call starts anything. */
    fun start(context: Context) {
        if (started) return
        // Checked again under the lock so two racing callers cannot both get past the volatile
        // read above.
        synchronized(this) { if (started) return; started = true }
        // The application context is kept because the flows below outlive any activity that calls
        // start.
        val app = context.applicationContext

        // Empty directory lists are dropped, so combine emits no plan until at least one venue is
        // known.
        val venues = VenueDirectory.get(app).venues.filter { it.isNotEmpty() }

        scope.launch {
            // Reminders follow the signed-in user.
            signedIn().transformLatest { uid ->
                if (uid == null) {
                    // A null plan reaches schedule as an empty list, which cancels every saved
                    // alarm after sign-out.
                    emit(null)
                    return@transformLatest
                }
                val repository = UserRepository(uid)
                emitAll(
                    combine(repository.bookings(), repository.notifySwitches(), venues) { bookings, switches, directory ->
                        val now = System.currentTimeMillis()
                        val byId = directory.associateBy { it.id }
                        // Only a switch set explicitly to false disables a kind; a missing entry
                        // leaves it on.
                        val disabled = BookingReminders.Kind.entries.filter { switches[it.id] == false }.toSet()
                        // Ids already shown go into the planner along with the bookings.
                        BookingReminders.plan(now, bookings, byId, london, disabled, shown(app).keys)
                    }
                        // A failure ends this sign-in's reminders only; the next sign-in starts afresh.
                        .catch { e ->
                            Log.w(TAG, "reminders stopped for this sign-in", e)
                        },
                )
            }
                .collect { schedule(app, it ?: emptyList()) }
        }
    }

    /** The signed-in account id as it changes (null while signed out). */
    private fun signedIn(): Flow<String?> = callbackFlow {
        val auth = FirebaseAuth.getInstance()
        // Repeated callbacks with the same uid are dropped by distinctUntilChanged, so they do not
        // restart the user's flows.
        val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser?.uid) }
        auth.addAuthStateListener(listener)
        awaitClose { auth.removeAuthStateListener(listener) }
    }.distinctUntilChanged()

    /** Replaces the planned alarms with exactly this list. */
    @Synchronized
    fun schedule(context: Context, plan: List<BookingReminders.Reminder>) {
        val manager = context.getSystemService(AlarmManager::class.java)!!

        val keep = plan.map { it.key }.toSet()
        // Alarms whose keys left the plan are cancelled; kept ones are simply re-armed below,
        // where setWindow with an equal PendingIntent replaces the earlier alarm.
        savedPlan(context).filter { it.key !in keep }.forEach { manager.cancel(alarm(context, it.key)) }

        for (reminder in plan) manager.setWindow(
            AlarmManager.RTC_WAKEUP,
            reminder.at,
            WINDOW_MS,
            alarm(context, reminder.key),
        )

        // The saved plan is what show, rearm and the next schedule read, so it must match the
        // alarms just armed.
        prefs(context).edit().putString(PLAN, encode(plan)).apply()
    }

    /** Drops every booking-derived reminder on this device — alarms and plan alike. */
    @Synchronized
    fun forget(context: Context) {
        // Runs first, while the saved plan still lists the alarms to cancel.
        schedule(context, emptyList())
        prefs(context).edit().clear().apply()
    }

    /**
     * Arms the saved plan again, dropping reminders that are more than half an hour in the past.
     */
    fun rearm(context: Context) {
        val now = System.currentTimeMillis()
        // A reminder 45 minutes past gives now - at = 45 min, not under 30, so it is dropped; one
        // 10 minutes past is kept and its alarm, being in the past, fires at once.
        val plan = savedPlan(context).filter { now - it.at < 30 * 60_000L }
        schedule(context, plan)
    }

    /** Fires one reminder by its key. */
    @Synchronized
    fun show(context: Context, key: String) {
        val plan = savedPlan(context)
        // A key no longer in the saved plan, such as one already shown, shows nothing.
        val reminder = plan.firstOrNull { it.key == key } ?: return

        val already = shown(context)
        val fresh = reminder.shownIds.filter { it !in already }
        // Every id already shown: nothing new to say, so a re-armed alarm for the same slot
        // does not surface as a second notification.
        if (fresh.isEmpty()) return
        // Checked after the freshness test but before anything is written, so with notifications
        // off the reminder stays planned and unrecorded.
        if (!Push.enabled(context)) return

        val today = london.date(System.currentTimeMillis())
        // Dates are yyyy-MM-dd strings, which sort in date order, so this keeps only records for
        // today or later.
        val pruned = already.filterValues { it >= today }
        val newlyShown = fresh.associateWith { reminder.date }
        prefs(context).edit()
            .putString(SHOWN, JSONObject(pruned + newlyShown).toString())
            // Whatever has run is spent; everything still planned stays planned.
            .putString(PLAN, encode(plan - reminder))
            .apply()

        val launch = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("url", "dorvoro://bookings")
        // key.hashCode() as request code gives each reminder its own content intent.
        val pi = PendingIntent.getActivity(
            context,
            key.hashCode(),
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Cancel-by reminders and day-of reminders post to their own channels.
        val channel = if (reminder.kind == BookingReminders.Kind.CANCEL_BY) Push.Kind.CANCEL_BY else Push.Kind.DAY_OF

        val notification = NotificationCompat.Builder(context, channel.channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(reminder.title)
            .setContentText(reminder.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(reminder.body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()

        // The key is the notification tag, so posting the same key again replaces the earlier
        // notification instead of adding one.
        NotificationManagerCompat.from(context).notify(key, 0, notification)
    }

    /**
     * Every alarm shares request code 0. They stay apart because the data URI carries the key, and
     * intent equality compares data.
     */
    private fun alarm(context: Context, key: String): PendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, ReminderReceiver::class.java)
            .setData(Uri.fromParts("dorvoro-reminder", key, null)),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** The key a reminder alarm's intent was armed under; null for intents that are not ours. */
    internal fun keyOf(intent: Intent): String? = intent.data?.schemeSpecificPart

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing or unreadable record yields an empty map, so every id then counts as not yet
     * shown.
     */
    private fun shown(context: Context): Map<String, String> = try {
        val raw = prefs(context).getString(SHOWN, null) ?: return emptyMap()
        val obj = JSONObject(raw)
        // Maps each shown booking id to the reminder date it was shown for.
        obj.keys().asSequence().associateWith(obj::getString)
    } catch (_: Throwable) {
        emptyMap()
    }

    /**
     * Any malformed entry discards the whole saved plan, not just that entry.
     */
    private fun savedPlan(context: Context): List<BookingReminders.Reminder> = try {
        val raw = prefs(context).getString(PLAN, null) ?: return emptyList()
        val list = JSONArray(raw)
        (0 until list.length()).map { i ->
            val obj = list.getJSONObject(i)
            val ids = obj.getJSONArray("bookingIds")
            BookingReminders.Reminder(
                kind = BookingReminders.Kind.valueOf(obj.getString("kind")),
                at = obj.getLong("at"),
                title = obj.getString("title"),
                body = obj.getString("body"),
                bookingIds = (0 until ids.length()).map(ids::getString),
                date = obj.getString("date"),
            )
        }
    } catch (t: Throwable) {
        Log.w(TAG, "saved plan unreadable", t)
        emptyList()
    }

    /**
     * The field names must match those read back in savedPlan.
     */
    private fun encode(plan: List<BookingReminders.Reminder>): String = JSONArray(
        plan.map { r ->
            JSONObject()
                .put("kind", r.kind.name)
                .put("at", r.at)
                .put("title", r.title)
                .put("body", r.body)
                .put("bookingIds", JSONArray(r.bookingIds))
                .put("date", r.date)
        },
    ).toString()
}
