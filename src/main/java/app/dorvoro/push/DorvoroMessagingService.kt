package app.dorvoro.push

import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import app.dorvoro.MainActivity
import app.dorvoro.R

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Receives FCM pushes and shows them as notifications.
 *
 *  - [onNewToken]: re-registers the new token, but only when someone is signed in, since the token
 *    is stored under them.
 *  - [onMessageReceived]: shows messages that carry a `notification` block, on the channel picked
 *    by `data.category`.
 */
class DorvoroMessagingService : FirebaseMessagingService() {

  // A service has no lifecycle scope of its own to wait on.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  override fun onNewToken(token: String) {
    // With nobody signed in the token is not registered here; it has no user to be stored under.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
    scope.launch { Push.register(uid, token) }
  }

  override fun onMessageReceived(message: RemoteMessage) {
    // Data-only messages have no notification block and are dropped here, before the enabled
    // check.
    val shown = message.notification ?: return

    // Show nothing while pushes are turned off in the app.
    if (!Push.enabled(this)) return

    // Content intent to the main activity, with the data payload riding along as extras.
    val open = Intent(this, MainActivity::class.java).apply {
      // NEW_TASK is required to start an activity from a service context; CLEAR_TOP reuses an
      // existing MainActivity instead of stacking another.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      message.data.forEach { (key, value) -> putExtra(key, value) }
    }
    // The same tag or message id always yields the same request code, so a later push for that tag
    // updates the earlier PendingIntent's extras instead of adding a second one.
    val requestCode = (message.data["tag"] ?: message.messageId).hashCode()
    val tapped = PendingIntent.getActivity(
      this,
      requestCode,
      open,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    // The channel follows the message's `data.category`.
    val kind = Push.Kind.of(message.data["category"])

    // Notifications posted with the same `tag` replace each other rather than stack.
    notify(
      tag = message.data["tag"] ?: message.messageId,
      channelId = kind.channelId,
      title = shown.title,
      body = shown.body,
      tapped = tapped,
    )
  }

  private fun notify(
    tag: String?,
    channelId: String,
    title: String?,
    body: String?,
    tapped: PendingIntent,
  ) {
    val notification = NotificationCompat.Builder(this, channelId)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setContentIntent(tapped)
      // Dismiss on tap.
      .setAutoCancel(true)
      .build()

    // The id is always 0, so the tag alone decides which notification is replaced; a null tag with
    // id 0 leaves one untagged slot.
    NotificationManagerCompat.from(this).notify(tag, 0, notification)
  }

  override fun onDestroy() {
    // Cancels any registration still running, since the scope outlives nothing else.
    scope.cancel()
    super.onDestroy()
  }
}
