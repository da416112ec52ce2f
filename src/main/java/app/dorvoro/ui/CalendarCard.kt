/*
 * The Account calendar card: copies the bookings into a phone calendar of the member's choosing
 * through CalendarSync. Turning it on asks for calendar access when it isn't granted yet, then
 * offers the phone's writable calendars in a dialog; turning it off leaves the engine to remove the
 * events it wrote. The card keeps no settings itself: it shows CalendarSync's.
 */
package app.dorvoro.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorvoro.calendar.CalendarSync
import app.dorvoro.ui.theme.Ink

/**
 * The calendar card: a switch for the calendar copy, naming the calendar it writes to (tap to pick
 * another), and a switch for gate PINs in the events.
 */
@Composable
fun CalendarCard(modifier: Modifier) {
    val app = LocalContext.current
    val settings by CalendarSync.settings(app).collectAsState()
    // The calendars on offer while the chooser is open; null while it is closed.
    var choosing by remember { mutableStateOf<List<CalendarSync.PhoneCalendar>?>(null) }
    // With access granted the chooser opens straight away; without it nothing changes.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (CalendarSync.hasAccess(app)) choosing = CalendarSync.calendars(app)
    }
    val choose: () -> Unit = {
        if (CalendarSync.hasAccess(app)) choosing = CalendarSync.calendars(app)
        else launcher.launch(CalendarSync.permissions)
    }
    // The chosen calendar as the phone lists it; null when it is gone or access was taken away.
    val chosen = remember(settings) {
        settings.calendarId?.let { id -> CalendarSync.calendars(app).find { it.id == id } }
    }

    WhiteCard(modifier) {
        CardTitle("Calendar")
        SwitchLine(
            "Add bookings to a calendar",
            if (settings.on && chosen != null) chosen.name else "One event for each hour booked, kept in step",
            settings.on,
            onClick = if (settings.on) choose else null,
        ) { on -> if (on) choose() else CalendarSync.turnOff(app) }
        if (settings.on) {
            SwitchLine("Gate PINs", "Write each booking's gate PIN into its events", settings.pins) {
                CalendarSync.setPins(app, it)
            }
        }
    }

    choosing?.let { calendars ->
        AlertDialog(
            onDismissRequest = { choosing = null },
            confirmButton = {},
            title = {
                // Constant title text; its content never depends on inputs.
                Text("Add bookings to")
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (calendars.isEmpty()) Text("No calendar on this phone takes events.", style = ts(14f, 400, Ink.label2))
                    for (c in calendars) {
                        Row(
                            Modifier.fillMaxWidth().clip(CircleShape)
                                .clickable { CalendarSync.turnOn(app, c.id); choosing = null }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(12.dp).clip(CircleShape).background(Color(c.color)))
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(c.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = ts(15f, 600))
                                if (c.account.isNotEmpty()) {
                                    Text(c.account, maxLines = 1, overflow = TextOverflow.Ellipsis, style = ts(12f, 400, Ink.label2))
                                }
                            }
                        }
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { choosing = null }) {
                    // Label for a row-scoped slot such as a button, so it sits inside a RowScope.
                    Text("Cancel")
                }
            },
        )
    }
}

/**
 * A titled switch row in the notifications card's manner: the whole row flips the switch unless
 * [onClick] gives it another use.
 */
@Composable
private fun SwitchLine(
    title: String,
    detail: String,
    checked: Boolean,
    onClick: (() -> Unit)? = null,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { if (onClick != null) onClick() else onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = ts(14f, 600))
            Text(detail, style = ts(12f, 400, Ink.label2, lineHeight = 16f))
        }
        Spacer(Modifier.width(12.dp))
        GradientSwitch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
