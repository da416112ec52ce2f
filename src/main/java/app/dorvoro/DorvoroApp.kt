package app.dorvoro

import android.app.Application
import app.dorvoro.push.Push

/** Application singleton — provides process-wide notification channels. */
class DorvoroApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Channels are created once per process, before any notification can be posted.
        Push.createChannels(this)
    }
}
