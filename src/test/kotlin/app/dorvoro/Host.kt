package app.dorvoro

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import stubs.clubspark.AvailabilityServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import stubs.calendar.CalendarProviderStub

/**
 * The host's part, for the start command and the tests: the ClubSpark stand-in started once per
 * process (it points the `dorvoro.clubspark` setting at itself), and, for each Robolectric
 * application, the calendar stand-in registered with one phone calendar and its permissions. The
 * host has no credential service, so Credential Manager answers with its own "no provider" error.
 */
object Host {
    val clubspark: String by lazy {
        AvailabilityServer.start()
    }

    fun setUp(): Application {
        clubspark
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric makes each test its own Application; lifecycle's shared AndroidViewModelFactory
        // keeps the first one it was given, so it is let go for this one's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
        app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal")
            put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com")
            put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google")
            put(CalendarContract.Calendars.IS_PRIMARY, 1)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
            put(CalendarContract.Calendars.VISIBLE, 1)
        })
        return app
    }
}
