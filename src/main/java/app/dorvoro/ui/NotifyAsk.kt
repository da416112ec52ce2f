package app.dorvoro.ui

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.dorvoro.push.Push

/**
 * Asks for the Android 13+ notification permission only after an alert is switched on,
 * showing an explainer first, and only once.
 */
class NotifyAsk(private val context: Context) {
    /** Whether the explainer is showing. */
    internal var explaining by mutableStateOf(false)

    /**
     * Call after an alert is switched on. Does nothing below Android 13, when notifications
     * are already enabled, or when it has asked before; otherwise records the ask for good
     * and shows the explainer.
     */
    fun afterAlert() {
        // Checking the platform first keeps the enabled check and the preference read from running
        // below 33.
        if (Build.VERSION.SDK_INT < 33 || Push.enabled(context)) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(ASKED, false)) return
        // The ask is recorded before the explainer shows, so dismissing it or a crash still counts
        // as asked.
        prefs.edit().putBoolean(ASKED, true).apply()
        explaining = true
    }

    private companion object {
        /**
         * Changing either name forgets earlier asks and prompts again.
         */
        const val PREFS = "push"
        const val ASKED = "askedPermission"
    }
}
