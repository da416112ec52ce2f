package app.dorvoro

import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.dorvoro.calendar.CalendarSync
import app.dorvoro.domain.DeepLinks
import app.dorvoro.push.Reminders
import app.dorvoro.ui.App
import app.dorvoro.ui.theme.DorvoroTheme

class MainActivity : ComponentActivity() {

    /**
     * Deep-link target to open on top of home. Held as state (so it also works when the activity is
     * already running, via onNewIntent) and cleared once the App reports it handled.
     */
    private var deepLink by mutableStateOf<DeepLinks.Target?>(null)

    /**
     * installSplashScreen must run before super.onCreate so the splash theme is swapped out before
     * any content is drawn.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash screen fades out over 200 ms once the content is ready.
        installSplashScreen().setOnExitAnimationListener { splash ->
            splash.view.animate().alpha(0f).setDuration(200).withEndAction { splash.remove() }.start()
        }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Reminders.start(this)
        CalendarSync.start(this)
        // Only on a fresh start; after recreation the link was already handled and must not
        // reopen.
        if (savedInstanceState == null) deepLink = parse(intent)
        setContent {
            DorvoroTheme {
                App(deepLink = deepLink, onDeepLinkHandled = { deepLink = null })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resyncs the calendar each time the app returns to the foreground.
        CalendarSync.poke()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A null parse leaves any pending link in place rather than clearing it.
        parse(intent)?.let { deepLink = it }
    }

    /**
     * Reads a deep link from an app link (the intent data), a calendar custom event tap
     * (`customAppUri`), or otherwise the `url` extra.
     */
    private fun parse(intent: Intent?): DeepLinks.Target? = when {
        intent == null -> null
        intent.action == Intent.ACTION_VIEW -> intent.dataString?.let(DeepLinks::parse)
        intent.action == CalendarContract.ACTION_HANDLE_CUSTOM_EVENT ->
            intent.getStringExtra(CalendarContract.EXTRA_CUSTOM_APP_URI)?.let(DeepLinks::parse)
        else -> intent.getStringExtra("url")?.let(DeepLinks::parse)
    }
}
