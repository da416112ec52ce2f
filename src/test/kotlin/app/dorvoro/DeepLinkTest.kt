/*
 * Checks under Robolectric that venue-day and bookings links parse, resolve to MainActivity, and
 * drive what it shows: a venue link opens that venue, and a later bookings link delivered to the
 * same activity brings up the bookings page.
 */
package app.dorvoro

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import app.dorvoro.domain.DeepLinks
import app.dorvoro.push.signIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun venueAndBookingsLinksOpenTheirScreensThroughMainActivity() {
        val app = Host.setUp()
        signIn()
        fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.packageName)
        // Two days ahead in London time, so the link names a future day whatever the test
        // machine's zone.
        val date = LocalDate.now(ZoneId.of("Europe/London")).plusDays(2).toString()
        val venue = "https://court-bot-public.web.app/v/hollins-common?date=$date"
        assertEquals(DeepLinks.Target.VenueDay("hollins-common", date), DeepLinks.parse(venue))
        for (url in listOf(venue, "https://court-bot-public.web.app/bookings", "dorvoro://bookings")) {
            // An unresolved link gives a null name, which fails the comparison.
            assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link(url), 0)?.activityInfo?.name)
        }

        val scenario = ActivityScenario.launch<MainActivity>(link(venue))
        // Advancing both clocks by 1.5 seconds lets launch work settle before the screen is
        // checked.
        compose.mainClock.advanceTimeBy(1500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        compose.onNodeWithText("Hollins Common", useUnmergedTree = true).assertIsDisplayed()
        // The bookings page's empty text being absent shows the venue link did not land on
        // bookings.
        compose.onNodeWithText("No upcoming bookings or alerts.", useUnmergedTree = true).assertIsNotDisplayed()

        // Delivers the link as a new intent to the running activity instead of launching another.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link("dorvoro://bookings")) }
        compose.onNodeWithText("No upcoming bookings or alerts.", useUnmergedTree = true).assertIsDisplayed()
    }
}
