package app.dorvoro

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import app.dorvoro.push.DorvoroMessagingService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start command (README): the app under Robolectric, the host. Starts the stand-ins, creates
 * MainActivity (and DorvoroApp), lets it settle past the splash and prints what the screen shows.
 * `-Dsteps=` drives it further, steps separated by `;`:
 * `tap:TEXT` (a node with that text or description), `link:URL` (an app link), `token:T` (a new
 * FCM token; prints the user's stored tokens), `push:CATEGORY|TITLE|BODY|URL` (an incoming
 * message), `alarm` (the armed alarms go off), `wait:MS` (the clock moves on), `show` (print the
 * screen again). Links are delivered as the system does to the running (singleTop) activity.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = Host.setUp()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        settle(1500)
        show()
        for (step in System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }) {
            val (verb, arg) = (step.split(':', limit = 2) + "").let { it[0].trim() to it[1] }
            println("> $step")
            when (verb) {
                "tap" -> compose.onAllNodes(hasText(arg) or hasContentDescription(arg), useUnmergedTree = true)[0]
                    .also { runCatching { it.performScrollTo() } }.performClick()
                "link" -> scenario.onActivity { a ->
                    val link = Intent(Intent.ACTION_VIEW, Uri.parse(arg)).setPackage(app.packageName)
                    if (app.packageManager.resolveActivity(link, 0) != null) InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, link)
                }
                "token" -> FirebaseFirestore.getInstance().document("users/${FirebaseAuth.getInstance().currentUser?.uid}")
                    .addSnapshotListener { doc, _ -> println("fcmTokens: ${doc?.get("fcmTokens")}") }
                    .also { Robolectric.setupService(DorvoroMessagingService::class.java).onNewToken(arg); Thread.sleep(300); settle(100) }.remove()
                "push" -> arg.split('|').let { (category, title, body, url) ->
                    Robolectric.setupService(DorvoroMessagingService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
                        putString("gcm.n.e", "1"); putString("gcm.n.title", title); putString("gcm.n.body", body)
                        putString("category", category); putString("url", url)
                    }))
                }
                "alarm" -> shadowOf(app.getSystemService(AlarmManager::class.java)).let { alarms -> alarms.scheduledAlarms.forEach(alarms::fireAlarm) }
                "wait" -> settle(arg.toLong())
                "show" -> Unit
            }
            settle(500)
            if (verb == "push" || verb == "alarm") shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .forEach { println("notification [${it.channelId}]: ${it.extras.getString("android.title")} — ${it.extras.getString("android.text")} → ${shadowOf(it.contentIntent).savedIntent.getStringExtra("url")}") }
            if (verb != "wait") show()
        }
    }

    /** Lets [ms] pass on the main looper and the Compose clock. */
    private fun settle(ms: Long) {
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
    }

    private fun show() {
        println("---- screen ----")
        // A dialog is a root of its own, over the screen.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it, 0) }
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val words = (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).filter { it.isNotBlank() }
        if (words.isNotEmpty()) println("  ".repeat(depth) + words.joinToString(" / "))
        node.children.forEach { print(it, if (words.isEmpty()) depth else depth + 1) }
    }
}
