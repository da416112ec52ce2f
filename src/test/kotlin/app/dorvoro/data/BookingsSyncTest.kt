/*
 * Drives CourtsViewModel.syncBookings end to end, with WebView shadowed by VenuePages so that the
 * bookings reader gets scripted answers. The user has two home venues and one stored booking. Once
 * the sync state stops running, the venue whose list is not shown is reported as needing login,
 * and the stored bookings are reconciled against Eastfield Park's one listed panel.
 */
package app.dorvoro.data

import android.app.Application
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingStatus
import app.dorvoro.ui.courts.CourtsViewModel
import app.dorvoro.ui.courts.LondonNow
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

private const val GUID = "0a1b2c3d-0000-4000-8000-000000000001"
/**
 * This date is three days after London's today. VenuePages formats it into the panel title, and
 * the expected Booking uses it as the booking date.
 */
private val day = LocalDate.parse(LondonNow.now().date).plusDays(3)

/**
 * The venue's pages as the hidden WebView would show them: every load finishes, Eastfield Park's
 * bookings list holds one booking, any other venue's list is not shown (a login page), and the
 * settings request answers with one role.
 */
@Implements(WebView::class)
class VenuePages : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        // Reports the load as finished through the WebView's clients. The URL is then recorded, so
        // evaluateJavascript can choose its answer from lastLoadedUrl.
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Gives the weekday, day, month name and year in UK English, followed by 10:00 - 11:00.
        // The reader turns this title into start 600 and end 660 in the expected Booking.
        val title = "Court booking, ${day.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.UK))}, 10:00 - 11:00"
        // Scripts without my-bookings-view are settings calls: one containing GetSettings gets
        // "started", and any other gets the settings JSON. For a bookings-list script, only a page
        // loaded under /EastfieldPark/ shows the list; any other venue answers with view false.
        val answer = when {
            "my-bookings-view" !in script -> if ("GetSettings" in script) "started"
                else """{"authenticated":true,"interval":60,"roles":[{"name":"Member","days":7,"max":2,"canBook":true}]}"""
            "/EastfieldPark/" !in lastLoadedUrl -> """{"view":false,"maxPage":null,"empty":false,"panels":[]}"""
            else -> """{"view":true,"maxPage":0,"empty":false,"panels":[{"title":"$title",
                "href":"/EastfieldPark/Booking/SessionBookingDetails/$GUID","rows":[["Resource","Court 2"],["Gate PIN","4321"]]}]}"""
        }
        // The answer is wrapped as a JSON string literal, quoted and escaped, in the form
        // evaluateJavascript hands back its result.
        callback?.onReceiveValue(kotlinx.serialization.json.JsonPrimitive(answer).toString())
    }
}

/** Job 13: the bookings lists the venues' pages answer with reconcile into the user's bookings. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VenuePages::class])
class BookingsSyncTest {
    @Test
    fun aBookingsListAnswerReconcilesIntoBookings() {
        // The reader only reads the venue's own https pages, not the local availability stand-in.
        val base = System.getProperty("dorvoro.clubspark")
        // The setting is cleared for this test only. The finally block puts it back, because Host
        // starts its server once per process and later tests read the setting.
        System.clearProperty("dorvoro.clubspark")
        try {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // A random uid keeps this user's documents apart from other tests' users.
            val uid = "sync-${UUID.randomUUID()}"
            val user = UserRepository(uid)
            val held = Booking("held", "eastfield-park", day.toString(), 840, 900, "Court 1")
            runBlocking { user.addHomeVenue("eastfield-park"); user.addHomeVenue("millbrook-rec"); user.saveBooking(held) }
            val courts = CourtsViewModel(uid, BasketStore(app, uid), BookingsSyncer(app, uid, user), VenueDirectory.get(app))

            courts.syncBookings()
            val end = System.currentTimeMillis() + 10_000
            // Each pass runs 100 ms of main-looper time and sleeps 10 ms so background threads can
            // progress. The loop fails after 10 s of wall time.
            while (courts.sync.value.running) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10)
            }

            // millbrook-rec's page answers with view false, so it is the only venue listed as
            // needing login.
            assertEquals(listOf("millbrook-rec"), courts.sync.value.needsLogin.map { it.id })
            var bookings: List<Booking>? = null
            // Unconfined starts collecting on this thread. first() completes once idling the
            // looper delivers the first snapshot.
            CoroutineScope(Dispatchers.Unconfined).launch { bookings = user.bookings().first() }
            shadowOf(Looper.getMainLooper()).idle()
            // held no longer appears in Eastfield Park's list, so it is stored as cancelled. The
            // listed panel becomes a booking keyed by its href GUID, with 10:00 - 11:00 read as
            // 600 to 660, and with Court 2 and PIN 4321 taken from the rows.
            assertEquals(
                setOf(held.copy(status = BookingStatus.CANCELLED),
                    Booking(GUID, "eastfield-park", day.toString(), 600, 660, "Court 2", reference = GUID, gatePin = "4321")),
                bookings!!.toSet(),
            )
        } finally {
            base?.let { System.setProperty("dorvoro.clubspark", it) }
        }
    }
}
