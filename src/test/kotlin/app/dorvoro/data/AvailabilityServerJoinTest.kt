package app.dorvoro.data

import app.dorvoro.domain.Venue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.clubspark.AvailabilityServer

/** The app's availability fetch against the ClubSpark stand-in: free, booked and closed courts with prices. */
@RunWith(RobolectricTestRunner::class)
class AvailabilityServerJoinTest {

    @Test
    fun fetchesFreeBookedAndClosedCourts() = runBlocking {
        AvailabilityServer.start()
        val venue = Venue("eastfield-park", "Eastfield Park", slug = "EastfieldPark")
        // Monday 2030-01-07 and Tuesday 2030-01-08.
        AvailabilityStore.request(venue, listOf("2030-01-07", "2030-01-08"), force = true) { _, now -> now + 60_000 }!!.join()
        val days = AvailabilityStore.days.value.getValue("eastfield-park")
        val monday = days.getValue("2030-01-07")
        val court1 = "ea5f1e1d-9a4c-4c1e-9b1a-000000000001"

        assertEquals(600, monday.penceAt(court1, 600))
        assertEquals(900, monday.penceAt(court1, 1020))
        // Court 1 is booked on Mondays from 18:00 to 20:00: taken, but still sold that hour.
        assertNull(monday.slotAt(court1, 1080))
        assertTrue(1080 in monday.sellable)
        assertEquals(3, monday.courtsFreeAt(1080).size)
        // Tuesdays every court is closed until 9:00.
        val tuesday = days.getValue("2030-01-08")
        assertTrue(420 !in tuesday.sellable && 540 in tuesday.sellable)
        assertNotNull(tuesday.slotAt(court1, 540)?.sessionId)
    }
}
