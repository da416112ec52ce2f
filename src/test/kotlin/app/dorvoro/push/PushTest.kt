/*
 * Tests DorvoroMessagingService's two entry points and holds helpers that other tests share.
 * signIn makes a fresh user, and until polls the main looper while the app's own threads finish.
 * The tests check that a new token lands on the signed-in user's document. They also check that an
 * incoming notification message is posted on a channel chosen by its category, with a tap intent
 * that carries its url.
 */
package app.dorvoro.push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.util.Base64
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import app.dorvoro.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Signs in a new user (a Google ID token for a new subject) and returns its uid. */
internal fun signIn(): String {
    // The claims are URL-safe Base64 without line breaks and form the token's middle segment. The
    // random sub makes each call a new subject.
    val claims = Base64.encodeToString("""{"sub":"${UUID.randomUUID()}"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
    return FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("h.$claims.s", null)).result.user!!.uid
}

/** Idles the main looper until [done] holds, while the app's own threads work (at most 5 s). */
internal fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each pass runs queued main-looper work, then sleeps 20 ms so other threads can post
        // more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * This is a getter, so each use creates and sets up a new service instance.
     */
    private val service get() = Robolectric.setupService(DorvoroMessagingService::class.java)

    @Test
    fun newTokenIsStoredForTheSignedInUser() {
        val uid = signIn()
        var tokens: Any? = null
        FirebaseFirestore.getInstance().document("users/$uid").addSnapshotListener { doc, _ -> tokens = doc?.get("fcmTokens") }
        service.onNewToken("token-1")
        // Passes once the user document's fcmTokens is a list holding just token-1.
        until { tokens == listOf("token-1") }
    }

    @Test
    fun messageIsShownOnItsChannelAndItsTapOpensItsLink() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // gcm.n.e set to 1 makes the bundle a notification message. Title and body come from the
        // gcm.n keys; category and url are plain data keys.
        service.onMessageReceived(RemoteMessage(bundleOf(
            "gcm.n.e" to "1", "gcm.n.title" to "Court free", "gcm.n.body" to "Court 2, 18:00",
            "category" to "cancelBy", "url" to "dorvoro://bookings",
        )))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The category cancelBy maps to the channel cancel_by.
        assertEquals("cancel_by" to "Court free", shown.channelId to shown.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(shown.contentIntent).savedIntent
        // The tap opens MainActivity and carries the message's url as an extra.
        assertEquals(MainActivity::class.java.name to "dorvoro://bookings", tap.component?.className to tap.getStringExtra("url"))
    }
}
