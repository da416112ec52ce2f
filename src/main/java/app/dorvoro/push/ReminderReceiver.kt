package app.dorvoro.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Where the alarms [Reminders] arms arrive: each shows the reminder its key names. Alarms do not
 * survive a reboot, so BOOT_COMPLETED arms the saved plan again.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) Reminders.rearm(context)
        // Intents that are not a reminder alarm carry no key and are ignored.
        else Reminders.keyOf(intent)?.let { Reminders.show(context, it) }
    }
}
