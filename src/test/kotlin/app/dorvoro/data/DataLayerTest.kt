/*
 * Exercises the data layer's pure steps and its live storage. The steps are VenueSessions parsing
 * an availability answer, Basket toggling under a venue's maximum, BookingSync reconciling stored
 * against listed bookings, and VenueSettings rules applied to a Venue. UserRepository's flows are
 * checked through Firestore. The first two tests share one fixed answer through day(); the rest
 * build their own inputs.
 */
package app.dorvoro.data

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.dorvoro.domain.Alert
import app.dorvoro.domain.Basket
import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingStatus
import app.dorvoro.domain.Venue
import app.dorvoro.domain.withRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Court a's day is dated with a full timestamp and court b's with a bare date, and both must
     * land under this same key.
     */
    private val date = "2030-05-06"

    /** Court a: booked 10-11, free 11-13, closed 9-10; court b: free 10-13, booked 13-14 (court + light). */
    private val sessions = """{"MinimumInterval":60,"Resources":[
      {"ID":"a","Name":"Court 1","Days":[{"Date":"${date}T00:00:00","Sessions":[
        {"Category":8000,"StartTime":540,"EndTime":600},
        {"Category":1000,"StartTime":600,"EndTime":660,"Capacity":0,"CourtCost":12},
        {"Category":0,"ID":"s1","StartTime":660,"EndTime":780,"Capacity":1,"Cost":10}]}]},
      {"ID":"b","Name":"Court 2","Days":[{"Date":"$date","Sessions":[
        {"Category":0,"ID":"s2","StartTime":600,"EndTime":780,"Capacity":1,"Cost":10},
        {"Category":1000,"StartTime":780,"EndTime":840,"Capacity":0,"CourtCost":9,"LightingCost":3}]}]}]}"""

    /**
     * v1 is the venue id. getValue throws if parsing produced no entry for the date.
     */
    private fun day() = VenueSessions.parse(sessions, "v1")!!.getValue(date)

    @Test
    fun availabilityAnswerGivesFreeBookedAndClosedSlotsWithPrices() {
        val day = day()
        // Free slots are hourly and ordered by start, then by court. Court a's s1 (660 to 780) and
        // court b's s2 from 660 give four hours from 660 on.
        assertEquals(listOf("a" to 660, "b" to 660, "a" to 720, "b" to 720), day.slots.filter { it.start >= 660 }.map { it.courtId to it.start })
        // Court a is booked at 600 (capacity 0), so only b is free.
        assertEquals(listOf("b"), day.courtsFreeAt(600).map { it.id })
        // 540 is missing because court a is closed then (category 8000) and b has no session. 780
        // is still listed although b is booked.
        assertEquals(listOf(600, 660, 720, 780), day.sellable)
        // Prices are in pence. A Cost of 10 gives 1000, including at 600, where the booked court's
        // CourtCost 12 is not used. At 780 the booked session's CourtCost 9 plus LightingCost 3
        // gives 1200.
        assertEquals(mapOf(600 to 1000, 660 to 1000, 720 to 1000, 780 to 1200), day.prices)
    }

    @Test
    fun basketKeepsTheCourtOfTheBlockAndRefusesPastTheMaximum() {
        val day = day()
        val venue = Venue("v1", "Park", maxBookingMinutes = 120)
        // Tapping 600 takes court b, the only free court. Tapping 660 then stays on b, so the
        // block keeps one court.
        val two = Basket().toggle(venue, day, 600)!!.toggle(venue, day, 660)!!
        assertEquals(listOf("b", "b"), two.items.map { it.court.id })
        // Starting alone at 660, where both courts are free, the basket takes court a.
        assertEquals("a", Basket().toggle(venue, day, 660)!!.items.single().court.id)
        // A third hour would make 180 minutes, over maxBookingMinutes 120, so toggle returns null
        // and overMax reports the 120 limit.
        assertNull(two.toggle(venue, day, 720))
        assertEquals(120, two.overMax(venue, day, 720))
    }

    @Test
    fun reconcileWritesNewAndChangedAndCancelsWhatVanished() {
        // Each stored booking is built the way the app builds one from a confirmation page, one
        // hour long.
        fun held(guid: String, start: Int) = BookingSync.fromConfirmation("v1", ConfirmedBooking(guid, date, start, start + 60, "Court 1", null))
        val stored = listOf(held("g1", 600), held("g2", 660), held("g3", 720))
        val listed = listOf("g1" to 600, "g2" to 780, "g4" to 840).map { (g, s) -> ListedBooking(g, date, s, s + 60, "Court 1", null) }
        // g1 is unchanged and produces no write. g2 moved to 780 and g4 is new, so both are
        // written as confirmed, in list order. g3 is missing from the list, so it is written last
        // as cancelled.
        val writes = BookingSync.reconcile("v1", stored, listOf(ListPage(0, listed)), "2030-05-01", 0)
        assertEquals(
            listOf("g2" to BookingStatus.CONFIRMED, "g4" to BookingStatus.CONFIRMED, "g3" to BookingStatus.CANCELLED),
            writes.map { it.id to it.status },
        )
        // The changed booking takes its start from the list.
        assertEquals(780, writes.first().start)
    }

    @Test
    fun settingsAnswerRulesApplyToTheVenue() = runBlocking {
        val store = VenueRulesStore.get(ApplicationProvider.getApplicationContext())
        val answer = VenueSettings.read(
            """{"authenticated":true,"coach":false,"interval":30,"drop":420,"roles":[
              {"name":"Member","days":7,"min":2,"max":4,"canBook":true},{"name":"Guest","days":14,"max":2,"canBook":false}]}""",
        ) as VenueSettings.Read.Answer
        store.save("v1", answer.answer, 0L)
        val venue = Venue("v1", "Park").withRules(store.rules.first()["v1"])
        // Member is the role that can book. Its 7 days and the drop of 420 set the window, and its
        // min 2 and max 4 times the 30-minute interval give 60 and 120.
        assertEquals(listOf(7, 420, 60, 120), listOf(venue.bookingWindowDays, venue.bookingWindowMinute, venue.minBookingMinutes, venue.maxBookingMinutes))
    }

    @Test
    fun userDataIsWrittenAndReadLive() {
        // A nanoTime uid gives each run a fresh user document.
        val repo = UserRepository("u${System.nanoTime()}")
        val scope = CoroutineScope(Dispatchers.Unconfined)
        var homes: List<String>? = null
        var notify: Map<String, Boolean>? = null
        var alerts: List<Alert>? = null
        // The collectors start at once on Unconfined. The test idles the main looper before each
        // check so that delivered snapshots reach these variables.
        scope.launch { repo.homeVenues().collect { homes = it } }
        scope.launch { repo.notifySwitches().collect { notify = it } }
        scope.launch { repo.alerts().collect { alerts = it } }
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        idle()
        assertEquals(emptyList<String>(), homes)
        runBlocking {
            // Adding v1 a second time leaves a single v1, in the order of first adding.
            repo.addHomeVenue("v1"); repo.addHomeVenue("v2"); repo.addHomeVenue("v1")
            repo.setNotify("dayOf", true); repo.setNotify("courtFree", false)
            repo.saveAlert(Alert("al", "v1", fromMinute = 600, toMinute = 660, date = date, windowDays = 7, windowMinute = 420))
            repo.setAlertMuted("al", true)
        }
        idle()
        assertEquals(listOf("v1", "v2"), homes)
        assertEquals(mapOf("dayOf" to true, "courtFree" to false), notify)
        // The expected alert carries muted = true from setAlertMuted.
        assertEquals(listOf(Alert("al", "v1", fromMinute = 600, toMinute = 660, muted = true, date = date, windowDays = 7, windowMinute = 420)), alerts)
        runBlocking { repo.removeHomeVenue("v1") }
        idle()
        // Removing v1 leaves only v2.
        assertEquals(listOf("v2"), homes)
        scope.cancel()
    }
}
