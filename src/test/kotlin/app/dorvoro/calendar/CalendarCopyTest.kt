/*
 * Checks that saved bookings are copied into the phone calendar as one event per hour, and that
 * the copies follow later changes. Host.setUp registers the calendar provider with one calendar, a
 * signed-in user saves two bookings, and CalendarSync is started and turned on for that single
 * calendar. After each stage the test reads every event's CUSTOM_APP_URI and polls with until,
 * because the copying runs on the app's own threads.
 */
package app.dorvoro.calendar

import android.provider.CalendarContract.Events
import app.dorvoro.Host
import app.dorvoro.data.UserRepository
import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingStatus
import app.dorvoro.push.signIn
import app.dorvoro.push.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class CalendarCopyTest {
    @Test
    fun bookingsAreCopiedHourByHourAndRemovedWhenCancelledOrTurnedOff() {
        val app = Host.setUp()
        val user = UserRepository(signIn())
        val date = LocalDate.now(ZoneId.of("Europe/London")).plusDays(3).toString()
        // 600 to 720 spans two hours, so b1 gives hour=0 and hour=1; b2 runs 840 to 900 and gives
        // only hour=0.
        val two = Booking("b1", "hollins-common", date, 600, 720, "Court 1")
        val one = Booking("b2", "hollins-common", date, 840, 900, "Court 2")
        runBlocking { user.saveBooking(two); user.saveBooking(one) }
        fun links() = app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events.CUSTOM_APP_URI), null, null, null)!!
            .use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

        CalendarSync.start(app)
        // single() fails unless exactly one calendar is listed, which is the one Host.setUp
        // inserted.
        CalendarSync.turnOn(app, CalendarSync.calendars(app).single().id)
        val b1 = setOf("dorvoro://bookings?booking=b1&hour=0", "dorvoro://bookings?booking=b1&hour=1")
        until { links() == b1 + "dorvoro://bookings?booking=b2&hour=0" }

        runBlocking { user.saveBooking(one.copy(status = BookingStatus.CANCELLED)) }
        until { links() == b1 }
        CalendarSync.turnOff(app)
        until { links().isEmpty() }
    }
}
