package app.dorvoro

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
import androidx.test.core.app.ActivityScenario
import app.dorvoro.push.DorvoroMessagingService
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
 * FCM token), `push:CATEGORY|TITLE|BODY|URL` (an incoming message), `wait:MS` (the clock moves on;
 * due alarms fire), `show` (print the screen again).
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
                "tap" -> compose.onAllNodes(hasText(arg) or hasContentDescription(arg), useUnmergedTree = true)[0].performClick()
                "link" -> scenario.onActivity { it.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(arg)).setPackage(app.packageName)) }
                "token" -> Robolectric.setupService(DorvoroMessagingService::class.java).onNewToken(arg)
                "push" -> arg.split('|').let { (category, title, body, url) ->
                    Robolectric.setupService(DorvoroMessagingService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
                        putString("gcm.n.title", title); putString("gcm.n.body", body)
                        putString("category", category); putString("url", url)
                    }))
                    shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
                        .forEach { println("notification: ${it.extras.getString("android.title")} — ${it.extras.getString("android.text")}") }
                }
                "wait" -> settle(arg.toLong())
                "show" -> Unit
            }
            settle(500)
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
