/*
 * Drives the whole app under Robolectric through the bookings page, the account settings' calendar
 * card and the venues sheet. Each test calls Host.setUp, signs a fresh user in, seeds that user's
 * data through UserRepository, launches MainActivity and then taps and asserts on the Compose
 * tree. settle moves the Compose clock and the main looper forward by the same amount, and until
 * and now poll that pair in real time so that answers posted back to the main looper are
 * delivered. signIn must run before start and before any use of user, because the repository is
 * built from the signed-in uid.
 */
package app.dorvoro.ui

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.CalendarContract.Events
import android.util.Base64
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import app.dorvoro.Host
import app.dorvoro.MainActivity
import app.dorvoro.data.UserRepository
import app.dorvoro.domain.Alert
import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingShare
import app.dorvoro.ui.courts.LondonNow
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.time.Duration
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6, 12 and 17: the bookings page (with share, feedback and the calendar card) and the venues sheet. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * An empty rule, because ActivityScenario launches the activity and the rule then finds its
     * content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var user: UserRepository
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** A fresh user, signed in before the app starts. */
    private fun signIn() {
        // The middle part is the URL-safe, unwrapped Base64 of a JSON object holding a random sub,
        // so every call signs in a different person.
        val sub = Base64.encodeToString("""{"sub":"${UUID.randomUUID()}"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        // Reads the task's result at once, so sign-in must already have finished when this line
        // runs; the uid then binds the repository.
        user = UserRepository(FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("h.$sub.s", null)).result.user!!.uid)
    }

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // 1500 ms carries the app past its splash before any assertion.
        settle(1500)
    }

    private fun settle(ms: Long = 500) {
        // Turning auto-advance off lets the Compose clock move exactly ms, in step with the looper
        // below; turning it back on lets waitForIdle finish the frames that this caused.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
    }

    private fun tap(text: String, scroll: Boolean = false) {
        // Matches either text or content description in the unmerged tree, so icon buttons and
        // nested Text nodes both count; when several nodes match, the first one is clicked, after
        // scrolling to it if asked.
        compose.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true).onFirst()
            .apply { if (scroll) performScrollTo() }.performClick()
        settle()
    }

    /** Idles the main looper, where the Firestore stand-in answers, until [done] holds (at most 5 s). */
    private fun until(done: () -> Boolean) {
        // A wall-clock budget of 5000 ms; each round settles 100 ms of simulated time and sleeps
        // 20 ms of real time so work on other threads can post back, and check throws "timed out"
        // once the budget is spent.
        val end = System.currentTimeMillis() + 5000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; settle(100); Thread.sleep(20) }
    }

    private fun <T : Any> Flow<T>.now(): T {
        var value: T? = null
        // Unconfined starts collecting on the calling thread; value stays null until first()
        // emits, which T : Any makes a reliable "not yet" signal for the poll below.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { value = first() }
        until { value != null }
        job.cancel()
        return value!!
    }

    @Test
    fun bookingsPageListsABookingAndAnAlertAndRemovesTheAlert() {
        val app = Host.setUp()
        signIn()
        // A day of the month over 2, so the badge's count is the only "2" or "1" on screen.
        val day = generateSequence(LocalDate.parse(LondonNow.now().date).plusDays(2)) { it.plusDays(1) }.first { it.dayOfMonth > 2 }.toString()
        runBlocking {
            // Minutes 600 to 660 read as 10:00–11:00 on the bookings page.
            user.saveBooking(Booking("b1", "eastfield-park", day, 600, 660, "Court 1", gatePin = "1234"))
            user.saveAlert(Alert("a1", "eastfield-park", fromMinute = 720, toMinute = 780, date = day))
        }
        start()
        // The badge counts the booking and the alert together; once the alert is removed it reads
        // "1".
        compose.onNodeWithText("2", useUnmergedTree = true).assertExists()
        tap("Bookings")
        compose.onNodeWithText("Court 1 · 10:00–11:00", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Eastfield Park · you'll hear if a court frees up", useUnmergedTree = true).assertExists()

        tap("Share")
        // The share starts a chooser, and the shared file's intent travels in its EXTRA_INTENT,
        // where the ICS type is checked.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(BookingShare.ICS_TYPE, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        tap("Send feedback")
        assertEquals("https://homepage.example", shadowOf(app).nextStartedActivity.dataString)

        tap("Remove")
        // now() reads the alerts flow's first value after Remove, which must already be empty.
        assertEquals(emptyList<Alert>(), user.alerts().now())
        compose.onNodeWithText("1", useUnmergedTree = true).assertExists()

        // The calendar card: picking the phone's calendar turns the copy on, one event for the hour.
        tap("Settings"); tap("Account")
        tap("Add bookings to a calendar", scroll = true)
        tap("Personal")
        // Polls the calendar Events table until it holds exactly one row, the copy of the single
        // booking.
        until { app.contentResolver.query(Events.CONTENT_URI, null, null, null, null)!!.use { it.count } == 1 }
    }

    @Test
    fun aVenueAddedFromTheSheetBecomesAHomeVenueNearestFirst() {
        val app = Host.setUp()
        // Coarse location is granted so that the venues sheet can order venues by distance from
        // the simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The phone is by Hollins Common: from central London it would come last of the three.
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        location.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            // The fix carries current wall-clock and elapsed-realtime stamps, so it reads as a
            // fresh location.
            latitude = 51.56; longitude = -0.18; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        signIn()
        start()
        tap("Add a venue")
        compose.onNodeWithText("None yet. Find one below.", useUnmergedTree = true).assertExists()
        val y = listOf("Hollins Common", "Eastfield Park", "Millbrook Recreation Ground")
            .map { compose.onNodeWithText(it, useUnmergedTree = true).fetchSemanticsNode().positionInRoot.y }
        assertEquals(y.sorted(), y)

        tap("Add")
        // The first "Add" belongs to the top entry, Hollins Common, so it becomes the only home
        // venue.
        assertEquals(listOf("hollins-common"), user.homeVenues().now())
        compose.onNodeWithContentDescription("Remove", useUnmergedTree = true).assertExists()
        // The empty-state line disappears once a home venue exists.
        assertTrue(compose.onAllNodesWithText("None yet. Find one below.").fetchSemanticsNodes().isEmpty())
    }
}
