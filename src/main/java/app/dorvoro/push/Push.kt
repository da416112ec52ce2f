package app.dorvoro.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import app.dorvoro.data.UserRepository
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

/**
 * Push: channels to route notifications into, a token so the server can find
 * this device, and a way to the system settings page.
 */
object Push {
    /**
     * Creates one channel per [Kind] and deletes channels from earlier builds.
     */
    fun createChannels(context: Context) {
        // Channels are created again on every call; recreating an existing channel does not reset
        // the importance the user has set.
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannels(
            Kind.entries.map { kind ->
                NotificationChannel(kind.channelId, kind.title, kind.importance)
                    .apply { description = kind.description }
            },
        )
        // leftovers from earlier builds. deleting a channel that is not there
        // is a no-op
        listOf("court_alerts", "alert_updates").forEach(manager::deleteNotificationChannel)
    }

    /**
     * The three alerts, each with its own channel so the system settings page
     * carries the same names and toggles.
     */
    enum class Kind(
        val id: String,
        val channelId: String,
        val title: String,
        val description: String,
        // courtFree is the one worth waking you for; the rest stay quieter
        val importance: Int,
    ) {
        /**
         * The id strings must match what the server sends in the push; channelId is what the
         * system stores, so renaming one leaves the old channel behind unless it is added to the
         * delete list.
         */
        COURT_FREE(
            "courtFree", "court_free", "Alerts",
            "A court you set an alert for is free, or went on sale with nothing free",
            NotificationManager.IMPORTANCE_HIGH,
        ),
        CANCEL_BY(
            "cancelBy", "cancel_by", "Cancel-by reminders",
            "A day before free cancellation ends on a court you booked",
            NotificationManager.IMPORTANCE_DEFAULT,
        ),
        DAY_OF(
            "dayOf", "day_of", "Day-of reminders",
            "Your courts for the day, that morning or the evening before",
            NotificationManager.IMPORTANCE_DEFAULT,
        );

        companion object {
            /** the kind matching [id]. unknown or missing ids fall back to
             *  courtFree rather than dropping the push */
            fun of(id: String?): Kind = entries.firstOrNull { it.id == id } ?: COURT_FREE
        }
    }

    fun enabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** opens this app's notification settings page */
    fun openSettings(context: Context) {
        // NEW_TASK lets this start from a non-activity context such as the application context.
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Hands the token to the server for [uid]. pass [token] when it is already
     * known; otherwise it is fetched from firebase.
     */
    suspend fun register(uid: String, token: String? = null) {
        try {
            // Catching Throwable also catches the timeout or cancellation of the calling
            // coroutine, so a cancelled register logs and returns instead of rethrowing.
            val current = token ?: FirebaseMessaging.getInstance().token.await()
            UserRepository(uid).addPushToken(current)
        } catch (t: Throwable) {
            // the app works without this, just without alerts
            Log.w(TAG, "token registration failed", t)
        }
    }

    /**
     * Takes this device off the account, then deletes the token. the token is
     * read before deleting it, since after a delete there is none left to
     * identify this device by. the server removal gets at most 3 seconds.
     */
    suspend fun unregister(uid: String) {
        try {
            FirebaseMessaging.getInstance().apply {
                val current = token.await()
                // If the server call takes longer than 3 seconds it is abandoned and the token is
                // deleted anyway, so a slow network cannot hold up sign-out; the server may keep a
                // stale token.
                withTimeoutOrNull(3000) { UserRepository(uid).removePushToken(current) }
                // This runs only after the removal attempt finishes or times out; if reading the
                // token throws, nothing is removed or deleted.
                deleteToken().await()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "token removal failed", t)
        }
    }

    /**
     * Deletes the token with no account to take it off.
     */
    suspend fun forgetDevice() {
        try {
            FirebaseMessaging.getInstance().deleteToken().await()
        } catch (t: Throwable) {
            Log.w(TAG, "token delete failed", t)
        }
    }

    private const val TAG = "Push"
}
