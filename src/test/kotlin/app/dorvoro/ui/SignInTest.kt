/*
 * Shared Compose helpers plus the sign-in screen's tests. settle, tap and openGear are internal
 * extensions on ComposeTestRule, so other tests in this module can call them with any rule.
 * SignInTest runs Host.setUp when each instance is built, signs out and launches MainActivity
 * before every test, and closes the scenario after it, so every test begins on the sign-in screen.
 * The tests cover the notification channels and legal links, a spinner Track's pose before its
 * first key, signing in and then logging out through the gear menu, and a sign-in that fails.
 */
package app.dorvoro.ui

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.dorvoro.Host
import app.dorvoro.MainActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets [ms] pass on the main looper and the Compose clock (past the splash, the menus' motion). */
internal fun ComposeTestRule.settle(ms: Long) {
    // Auto-advance is off while the clock moves exactly ms together with the looper, then back on
    // so waitForIdle can drain the frames that followed.
    mainClock.autoAdvance = false
    mainClock.advanceTimeBy(ms)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    mainClock.autoAdvance = true
    waitForIdle()
}

internal fun ComposeTestRule.tap(text: String) {
    // onNodeWithText needs exactly one match, so this fails when the text is missing or repeated;
    // the 1000 ms wait covers navigation and menu motion.
    onNodeWithText(text, useUnmergedTree = true).performClick()
    settle(1000)
}

/** The board's gear (its first "Settings" button), whose menu then settles open. */
internal fun ComposeTestRule.openGear() {
    // Several nodes can carry the "Settings" description, and index 0 takes the first in tree
    // order.
    onAllNodes(hasContentDescription("Settings"))[0].performClick()
    settle(800)
}

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = Host.setUp()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        // Signing out before launch keeps a user from an earlier test from skipping the sign-in
        // screen.
        FirebaseAuth.getInstance().signOut()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.settle(1500)
    }

    @After
    fun close() = scenario.close()

    @Test
    fun startShowsSignInAfterTheSplashAndItsLegalLinksOpen() {
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        // containsAll lets further channels exist besides these three.
        assertTrue(channels.containsAll(listOf("court_free", "cancel_by", "day_of")))
        compose.onNodeWithText("Continue with Apple").assertExists()
        // The notice's clickable children are taken in tree order, the first expected to open
        // TERMS and the second PRIVACY.
        val links = compose.onNodeWithText(Legal.NOTICE, useUnmergedTree = true).onChildren().filter(hasClickAction())
        for ((i, url) in listOf(Legal.TERMS, Legal.PRIVACY).withIndex()) {
            links[i].performClick()
            scenario.onActivity {
                // Each link starts from the activity, so the activity's shadow records the VIEW
                // intent checked here.
                val opened = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW to url, opened.action to opened.dataString)
            }
        }
    }

    @Test
    fun aSpinnerTrackHoldsItsFirstPoseBeforeItsFirstKey() {
        val track = Track(Key(100, 10f, 20f, 1f, 1f), Key(200, 30f, 40f, 2f, 2f))
        // At time 50, before the first key at 100, the track returns the first key's ox, oy and sx
        // unchanged.
        assertEquals(listOf(10f, 20f, 1f), track.at(50f).let { listOf(it.ox, it.oy, it.sx) })
    }

    @Test
    fun appleSignInReachesTheBoardAndGearLogOutReturnsToSignIn() {
        compose.tap("Continue with Apple")
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        compose.onNodeWithText("Add a venue").assertExists()
        compose.onNodeWithText("Continue with Apple").assertDoesNotExist()
        compose.openGear()
        compose.tap("Log out")
        assertNull(FirebaseAuth.getInstance().currentUser)
        compose.onNodeWithText("Continue with Apple").assertExists()
    }

    @Test
    fun googleSignInShowsTheHostsAnswer() {
        compose.tap("Continue with Google")
        // A failed sign-in leaves no current user, keeps the button, and shows the host's error
        // text.
        assertNull(FirebaseAuth.getInstance().currentUser)
        compose.onNodeWithText("Continue with Google").assertExists()
        compose.onNodeWithText("no provider dependencies found", substring = true).assertExists()
    }
}
