/*
 * Tests the courts grid in a tall window against AvailabilityServer: week paging, cell states and
 * pull-to-refresh, switching venues, and building a basket. start signs a new person in, saves the
 * home venues, launches MainActivity and waits until the first home venue's grid has a loaded
 * column. vm() looks up the same CourtsViewModel the app uses, through the session owner and the
 * key "courts-$uid", so assertions read the live state. Server answers arrive in real time, so
 * await alternates real sleeps with step, which moves the Compose clock and the main looper
 * together and then renders one more frame.
 */
package app.dorvoro.ui.courts

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import app.dorvoro.Host
import app.dorvoro.MainActivity
import app.dorvoro.data.UserRepository
import app.dorvoro.data.WeekGrid.CellState
import app.dorvoro.ui.AccountViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.clubspark.AvailabilityServer

/** The courts grid from the start, against the ClubSpark stand-in: a home venue's weeks, venues, and picking courts. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that every hour row of the grid is on screen at once.
@Config(qualifiers = "w400dp-h1400dp")
class GridTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var uid: String
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val hollins = "hollins-common"
    /** Hollins Common's courts 1 and 2 in the stand-in's data. */
    private val courts = (1..2).map { "4011195c-2b8e-4d6a-9c5f-00000000000$it" }

    /** Next week's day [i] (0 = Monday), London time. */
    private fun nextWeek(i: Int) = LocalDate.now(ZoneId.of("Europe/London")).let { it.plusDays(7L - it.dayOfWeek.ordinal + i) }.toString()

    @Test
    fun weekShowsFreeAndTakenCourtsWithLabelsAndRefetchesOnPull() {
        start(hollins)
        listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN").forEach { compose.onAllNodesWithText(it, useUnmergedTree = true).onFirst().assertExists() }
        // The first shown date's month in short English form must appear at least once as a label.
        val month = LocalDate.parse(vm().state.value.dates[0]).month.getDisplayName(TextStyle.SHORT, Locale.US)
        compose.onAllNodesWithText(month, useUnmergedTree = true).onFirst().assertExists()

        // Swiping left from the 12:00 row label by more than 600 px pages to next week, which the
        // await below confirms through dates[0] and fully loaded columns.
        compose.onNodeWithText("12:00", useUnmergedTree = true).performTouchInput { swipeLeft(right, left - 600f) }
        await { vm().state.value.dates[0] == nextWeek(0) && vm().state.value.grid?.columns?.none { it.loading } == true }
        val wed = nextWeek(2)
        // Rows are minutes past midnight: 720 is 12:00, 1140 is 19:00 and 1200 is 20:00.
        assertEquals(listOf(CellState.FREE, CellState.FREE, CellState.CLOSED), listOf(cell(wed, 720).state, cell(nextWeek(1), 1140).state, cell(nextWeek(6), 1200).state))
        assertEquals(listOf(2, 1), listOf(cell(wed, 720).freeCount, cell(nextWeek(1), 1140).freeCount))

        // Booking both courts for 12:00–13:00 on Wednesday fills that slot on the server; finally
        // cancels each booking so later tests see the original data.
        val taken = courts.map { AvailabilityServer.book(it, wed, 720, 780) }
        try {
            // A downward swipe from the 07:00 row is the pull that refetches, after which the cell
            // must read FULL.
            compose.onNodeWithText("07:00", useUnmergedTree = true).performTouchInput { swipeDown(centerY, centerY + 900f) }
            await { cell(wed, 720).state == CellState.FULL }
            assertEquals(800, cell(wed, 720).pence)
        } finally { taken.forEach(AvailabilityServer::cancel) }
    }

    @Test
    fun venueSwipeAndBloomPickerChangeTheVenueAndAllVenuesShowsThemSideBySide() {
        start(hollins, "millbrook-rec")
        compose.onNodeWithText("Hollins Common").performTouchInput { swipeLeft(right, left - 300f) }
        // A swipe on the venue title moves to the second home venue, and the wait lasts until its
        // grid has a loaded column.
        await { vm().state.value.venue?.id == "millbrook-rec" && vm().state.value.grid?.columns?.any { !it.loading } == true }
        compose.onNodeWithText("Millbrook Recreation Ground").performClick()
        // Tapping the title opens the venue picker, and 800 ms lets its motion finish before "All
        // venues" is tapped.
        step(800)
        compose.onNodeWithText("All venues").performClick()
        await { vm().state.value.all?.rows?.isNotEmpty() == true }
        compose.onNodeWithText("All venues · tap a slot to open its venue on that day.").assertExists()
    }

    @Test
    fun twoAdjacentCellsMakeOneBlockAndTheMaximumIsRefusedAndTheBasketSurvivesARestart() {
        start(hollins)
        // Pages forward directly through the view model rather than by swiping.
        vm().showWeek(1)
        await { vm().state.value.grid?.columns?.none { it.loading } == true && vm().state.value.dates[0] == nextWeek(0) }
        // Friday 10:00 and 11:00 sit next to each other, so both hours must land on one court and
        // form a single block.
        tap("FRI", "10:00"); tap("FRI", "11:00")
        await { vm().state.value.basket.items.size == 2 }
        assertEquals(1, vm().state.value.basket.blocks().single().items.map { it.court.id }.distinct().size)
        // The Basket button counts blocks, so two adjacent hours show "1".
        compose.onNode(hasText("Basket") and hasClickAction()).assert(hasText("1"))
        // A third hour would exceed the venue's two-hour limit; the refusal message appears and
        // the basket keeps its two items.
        tap("FRI", "12:00")
        compose.onNodeWithText("Hollins Common books up to 2h at a time").assertExists()
        assertEquals(2, vm().state.value.basket.items.size)

        val before = vm()
        // Relaunching builds a new view model, yet the saved basket comes back with the same
        // minutes, 600 and 660.
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        await { vm().state.value.savedLoaded }
        assertNotSame(before, vm())
        assertEquals(listOf(600, 660), vm().state.value.basket.items.map { it.minute })
    }

    @Test
    fun slotTimesReadAsLondonClockTimeOnClockChangeDays() {
        // 10:00 on the day the clocks go forward is 09:00 UTC; on the day they go back, 10:00 UTC.
        assertEquals(Instant.parse("2026-03-29T09:00:00Z").toEpochMilli(), LondonNow.epochMs("2026-03-29", 600))
        assertEquals(Instant.parse("2026-10-25T10:00:00Z").toEpochMilli(), LondonNow.epochMs("2026-10-25", 600))
    }

    /** Signs a new person in with [homes] as home venues, the way the venues sheet saves them, and starts the app. */
    private fun start(vararg homes: String) {
        Host.setUp()
        // The same token shape as the other tests, built with java.util's encoder: a random sub
        // gives a fresh person.
        val token = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"${UUID.randomUUID()}"}""".toByteArray()) + ".s"
        uid = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null)).result.user!!.uid
        // Home venues are saved before launch, and homes[0] is the venue the board must open on.
        runBlocking { homes.forEach { UserRepository(uid).addHomeVenue(it) } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        await { vm().state.value.venue?.id == homes[0] && vm().state.value.grid?.columns?.any { !it.loading } == true }
    }

    /** The board's courts view model, as the app keeps it. */
    private fun vm(): CourtsViewModel {
        lateinit var vm: CourtsViewModel
        scenario.onActivity {
            // The AccountViewModel's session is the ViewModelStoreOwner, so the key "courts-$uid"
            // returns the instance the app already made, not a new one.
            val session = ViewModelProvider(it)[AccountViewModel::class.java].session
            vm = ViewModelProvider(session, CourtsViewModel.factory(uid))["courts-$uid", CourtsViewModel::class.java]
        }
        return vm
    }

    private fun cell(date: String, minute: Int) =
        vm().state.value.grid!!.rows.single { it.minute == minute }.cells.single { it.date == date }

    /** Taps the shown week's cell under the day label [day] (a middle one) in the [hhmm] row. */
    private fun tap(day: String, hhmm: String) {
        val width = compose.onRoot().fetchSemanticsNode().size.width
        // Every loaded week page has the same day labels; only the one whose centre x lies within
        // the root's width belongs to the visible week.
        val x = compose.onAllNodesWithText(day, useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.boundsInRoot.center.x }.single { it in 0f..width.toFloat() }
        val y = compose.onNodeWithText(hhmm, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.center.y
        compose.onRoot().performTouchInput { click(Offset(x, y)) }
        step(300)
    }

    /** Lets [ms] pass on the main looper and the Compose clock, then one more frame for what that changed. */
    private fun step(ms: Long) {
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // The extra frame renders whatever the idled looper work has just changed.
        compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
    }

    /** Waits until [done] (the server and the view model's state answer in real time), then lets the screen follow. */
    private fun await(done: () -> Boolean) {
        var tries = 0
        // Fails at the 200th try, after about 199 rounds of 50 ms real sleep plus 50 ms of
        // simulated time each.
        while (!done()) { assertTrue(++tries < 200); Thread.sleep(50); step(50) }
        step(100)
    }
}
