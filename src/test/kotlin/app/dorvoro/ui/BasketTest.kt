/*
 * UI tests of the basket flow against AvailabilityServer, covering alert waits, confirming, the
 * booking web screen and cancelling. board() signs in a fresh user with Eastfield Park as home
 * venue, launches MainActivity with the Compose clock held, takes the CourtsViewModel and loads
 * day1's courts. With autoAdvance off, time passes only through step, which moves the Compose
 * clock and the main looper together; until and tap both build on step. Sessions booked at the
 * server are cancelled in end() so later tests find them free.
 */
package app.dorvoro.ui

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dorvoro.Host
import app.dorvoro.MainActivity
import app.dorvoro.data.ConfirmationPage
import app.dorvoro.data.SettingsAnswer
import app.dorvoro.data.SettingsRole
import app.dorvoro.data.UserRepository
import app.dorvoro.data.VenueRulesStore
import app.dorvoro.domain.Alert
import app.dorvoro.domain.Basket
import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingLinks
import app.dorvoro.ui.courts.CourtsViewModel
import app.dorvoro.ui.courts.LondonNow
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.clubspark.AvailabilityServer

/** Jobs 8-11: waits into alerts, the basket's confirm, the booking web screen and cancelling. */
@RunWith(RobolectricTestRunner::class)
class BasketTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var uid: String
    private lateinit var vm: CourtsViewModel
    private val east = "eastfield-park"
    /**
     * This is London's today, so day1 and day2 are the next two dates as the app counts them.
     */
    private val today = LocalDate.parse(LondonNow.now().date)
    private val day1 = today.plusDays(1).toString()
    private val day2 = today.plusDays(2).toString()
    /** Sessions this test booked at the stand-in, cancelled after it so no other test meets them. */
    private val booked = mutableListOf<String>()

    /** A fresh user with Eastfield Park as home venue, on the board, with [day1]'s courts loaded. */
    private fun board() {
        val app = Host.setUp()
        // The token has the same shape as in signIn: a random subject gives a new user for each
        // test.
        val sub = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"${UUID.randomUUID()}"}""".toByteArray())
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("h.$sub.s", null))
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        runBlocking { UserRepository(uid).addHomeVenue(east) }
        // Notifications are reported as off, which lets the confirm flow show its "Turn on
        // notifications?" prompt.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // The clock is held before launch, so all later time comes from step.
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        step(1500)
        scenario.onActivity {
            val session = ViewModelProvider(it)[AccountViewModel::class.java].session
            // The view model is looked up under the key courts-uid in the session's store, using
            // the factory for this uid.
            vm = ViewModelProvider(session, CourtsViewModel.factory(uid))["courts-$uid", CourtsViewModel::class.java]
        }
        vm.open(east, day1)
        until { vm.state.value.day(east, day1) != null }
    }

    @After fun end() {
        // Sessions are freed even when a test fails. The scenario is closed only if board() got as
        // far as launching it.
        booked.forEach(AvailabilityServer::cancel)
        if (::scenario.isInitialized) scenario.close()
    }

    private fun step(ms: Long = 300) {
        // Moves the Compose clock and the looper by the same ms, then lets pending composition
        // settle.
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    private fun until(ok: () -> Boolean) {
        // Tries up to 90 times, each try a 1 s step plus 30 ms of sleep for background threads,
        // and fails if no try passes.
        repeat(90) { if (ok()) return; step(1000); Thread.sleep(30) }
        fail("condition never met")
    }

    /**
     * The 800 ms after each click give sheets and navigation time to finish.
     */
    private fun tap(text: String) { compose.onAllNodesWithText(text).onFirst().performClick(); step(800) }
    /**
     * Uses a substring match, so a phrase inside longer text counts as shown.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun docs(sub: String) = FirebaseFirestore.getInstance().collection("users/$uid/$sub").get().result.documents
    private fun venue() = vm.state.value.venue!!
    private fun webUrl(): String? {
        // Walks the window's view tree depth first and returns the first WebView it finds.
        fun View.web(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.web() }
        var url: String? = null
        scenario.onActivity { url = shadowOf(it.window.decorView.web()).lastLoadedUrl }
        return url
    }

    /** A court booked at the stand-in and held by the user. */
    private fun held(court: String, name: String, start: Int): Booking {
        // The court digit is appended to a fixed id, so court must be one character. The returned
        // GUID is recorded for cleanup.
        val guid = AvailabilityServer.book("ea5f1e1d-9a4c-4c1e-9b1a-00000000000$court", day2, start, start + 60).also(booked::add)
        val booking = Booking(guid, east, day2, start, start + 60, name, guid)
        runBlocking { UserRepository(uid).saveBooking(booking) }
        // Waits until the view model lists the booking, then toggles it into the basket as a drop.
        until { vm.state.value.bookings.any { it.id == guid } }
        vm.toggleDrop(Basket.Drop.of(booking, venue().name))
        return booking
    }

    @Test
    fun waitConfirmedBecomesWeeklyAlertsAndNotificationsAreAskedOnce() {
        board()
        // Picks the first Friday at least eight days away; toggleAlert adds 10:00 to 11:00 there
        // as a wait.
        val friday = today.plusDays(8).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY)).toString()
        vm.toggleAlert(venue(), friday, 600, 60)
        tap("Basket")
        tap("Eastfield Park · Alert me if a court frees up")
        tap("Confirm · 1")
        // After the alert line is tapped, confirming writes four alerts: the Friday and the three
        // following weeks, each with an id from Alert.gridId.
        val dates = (0L..3L).map { LocalDate.parse(friday).plusWeeks(it).toString() }
        assertEquals(dates.map { Alert.gridId(east, it, 600) }, docs("alerts").map { it.id })
        // Each field's distinct values must be exactly the four dates, one start of 600 and one
        // end of 660.
        assertEquals(listOf(dates, listOf(600L), listOf(660L)), listOf("date", "fromMinute", "toMinute").map { f -> docs("alerts").map { it.get(f) }.distinct() })
        assertTrue(shown("4 alerts set: you'll hear if a court frees up") && shown("Turn on notifications?"))
        tap("Not now")
        // The next day gets one alert, giving five in all. The prompt, answered once with Not now,
        // does not come back.
        vm.toggleAlert(venue(), LocalDate.parse(friday).plusDays(1).toString(), 600, 60)
        tap("Basket")
        tap("Confirm · 1")
        assertEquals(5, docs("alerts").size)
        assertTrue(!shown("Turn on notifications?"))
    }

    @Test
    fun confirmOpensTheCancelPagesThenTheBookingPages() {
        board()
        // The 12:00 and 13:00 taps on day1 form one two-hour block. A held Court 2 booking on day2
        // becomes a drop.
        vm.toggle(venue(), day1, 720); vm.toggle(venue(), day1, 780)
        val booking = held("2", "Court 2", 780)
        tap("Basket")
        // The block's one booking link is read before confirming.
        val link = vm.state.value.basket.blocks().single().links.single()
        tap("Confirm · 2")
        // The cancel comes first, so page one is the drop's booking details and page two the new
        // block's booking link.
        assertTrue(shown("1 of 2 · Cancel Court 2"))
        assertEquals(BookingLinks.bookingDetails("EastfieldPark", booking.id), webUrl())
        tap("Next · 2 of 2")
        assertTrue(shown("2 of 2 · Eastfield Park · Court 1"))
        assertEquals(link, webUrl())
        // The link covers 720 to 840, one hour past the last start of 780.
        assertTrue("StartTime=720&EndTime=840" in link)
    }

    @Test
    fun confirmationAnswerSavesTheBookingOnceAndPrunesItsHours() {
        board()
        vm.toggle(venue(), day1, 720); vm.toggle(venue(), day1, 780)
        val guid = UUID.randomUUID().toString()
        val url = "https://clubspark.lta.org.uk/EastfieldPark/Booking/BookingConfirmation/$guid"
        val date = LocalDate.parse(day1).format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.UK))
        val answer = """{"view":true,"date":"$date","time":"12:00 - 13:00","court":"Court 1","pins":[{"date":"","lines":["Court 1: 4821"]}]}"""
        // parse takes the answer as a JSON string literal, the way evaluateJavascript returns it,
        // so inner quotes are escaped and the whole is wrapped in quotes.
        val confirmed = ConfirmationPage.parse(url, "\"${answer.replace("\"", "\\\"")}\"")!!
        assertEquals("Court 1 booked · PIN 4821", vm.confirmed(url, confirmed))
        // A second call with the same URL returns null, so a confirmation seen twice is saved
        // once.
        assertNull(vm.confirmed(url, confirmed))
        step()
        // The 12:00 hour is now booked and leaves the basket; 780 stays.
        assertEquals(listOf(780), vm.state.value.basket.items.map { it.minute })
        val saved = docs("bookings").single()
        // Saved under the page's GUID, with 12:00 - 13:00 read as 720 to 780 and the PIN taken
        // from the pins line.
        assertEquals(listOf(guid, 720L, 780L, "4821", "CONFIRMED"), listOf(saved.id) + listOf("start", "end", "gatePin", "status").map { saved.get(it) })
    }

    @Test
    fun cancelConfirmedFromTheDaysSessionsMarksTheBookingCancelled() {
        board()
        val gone = held("4", "Court 4", 660)
        val kept = held("3", "Court 3", 780)
        tap("Basket")
        tap("Confirm · 2")
        // The first drop is cancelled at the server while its page is open. On Done the day's
        // sessions show it gone, and only Court 3 is still booked.
        AvailabilityServer.cancel(gone.id)
        tap("Next · 2 of 2")
        tap("Done")
        until { shown("Court 3 is still booked at Eastfield Park") }
        // Only the booking gone at the server turns CANCELLED, and the kept one stays in the
        // basket as a drop.
        assertEquals(mapOf(gone.id to "CANCELLED", kept.id to "CONFIRMED"), docs("bookings").associate { it.id to it.get("status") })
        assertEquals(listOf(kept.id), vm.state.value.basket.drops.map { it.id })
    }

    @Test
    fun shortBlockStopsTheConfirmWithItsToast() {
        val rules = VenueRulesStore.get(ApplicationProvider.getApplicationContext())
        // Saves rules for Eastfield Park with one bookable Member role and a 60-minute interval.
        // With these rules a single-hour block counts as short.
        rules.save(east, SettingsAnswer(true, false, 60, null, listOf(SettingsRole("Member", 7, 2, 2, true))), 0L)
        try {
            board()
            // A lone 12:00 hour is too short, so toggle returns Tap.Short carrying its block.
            val tapped = vm.toggle(venue(), day1, 720) as CourtsViewModel.Tap.Short
            vm.toggleAlert(venue(), today.plusDays(9).toString(), 600, 60)
            tap("Basket")
            tap("Confirm · 2")
            // Confirm stops on the short block. Its toast shows, no alert is written, and both
            // basket items stay.
            assertTrue(shown(shortLine(tapped.block)))
            assertEquals(0, docs("alerts").size)
            assertEquals(2, vm.state.value.basket.size)
        } finally {
            // The rules are stored per venue, outside this user, so they are cleared even if the
            // test fails.
            rules.clear()
        }
    }
}
