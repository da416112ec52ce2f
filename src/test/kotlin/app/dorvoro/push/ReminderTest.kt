/*
 * Checks that Reminders arms alarms for a saved booking, that firing one posts its notification,
 * and that BOOT_COMPLETED re-arms what is still due. Reminders.start works from the signed-in
 * user's bookings off the test thread, so the test waits with until for both alarms before firing
 * the earliest.
 */
package app.dorvoro.push

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.dorvoro.data.BookingReminders
import app.dorvoro.data.UserRepository
import app.dorvoro.domain.Booking
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    @Test
    fun plannedReminderIsShownWhenItsAlarmFiresAndTheRestIsReArmedAtBoot() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The booking is five days ahead in London, so both the cancel-by reminder and the day-of
        // reminder are still in the future.
        val booking = Booking("b1", "hollins-common", LocalDate.now(ZoneId.of("Europe/London")).plusDays(5).toString(), 600, 660, "Court 1")
        runBlocking { UserRepository(signIn()).saveBooking(booking) }
        Reminders.start(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // A cancel-by reminder three days ahead (48-hour refund window), then the day-of one.
        until { alarms.scheduledAlarms.size == 2 }
        // peekNextScheduledAlarm gives the earliest alarm, the cancel-by one.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("cancel_by", shown.channelId)
        assertTrue(shown.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Coming up: Hollins Common"))

        // A reboot drops every alarm; BOOT_COMPLETED arms what is still planned.
        app.getSystemService(AlarmManager::class.java)!!.cancelAll()
        // The cancel-by reminder has already fired, so only the day-of trigger time from
        // BookingReminders.dayOfAt must be armed again.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(BookingReminders.dayOfAt(booking, Reminders.london)), alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun aStartAtMinute1440IsMidnightOfTheNextDay() {
        // Minute 1440 of one date must give the same epoch time as minute 0 of the next date.
        assertEquals(Reminders.london.epochMs("2030-05-07", 0), Reminders.london.epochMs("2030-05-06", 1440))
    }
}
