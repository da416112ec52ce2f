/*
 * Renders the notification settings UI: a card of per-kind switches, a strip shown while
 * notifications are off, and a dialog that asks for the notification permission. Every status read
 * and settings shortcut goes through Push. rememberNotificationsEnabled feeds NotificationsCard,
 * which hands each toggle to its caller rather than keeping switch state itself. rememberNotifyAsk
 * returns a NotifyAsk whose explaining flag decides, together with the caller's showing flag,
 * whether the dialog is drawn.
 */
package app.dorvoro.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.dorvoro.push.Push
import app.dorvoro.ui.theme.Grads
import app.dorvoro.ui.theme.Ink
import app.dorvoro.ui.theme.brand
import app.dorvoro.ui.theme.brandTint

/** Live notifications-enabled read: re-checks on resume, so a change made in system settings
 * shows as soon as the user comes back. */
@Composable
fun rememberNotificationsEnabled(): Boolean {
    val context = LocalContext.current
    // Reads the status once on first composition; later reads come only from the resume observer
    // below.
    val enabled = remember { mutableStateOf(Push.enabled(context)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new owner gets a fresh observer. onDispose removes the old one
    // so that it stops writing into this state.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) enabled.value = Push.enabled(context)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Reading the state value here lets callers recompose when a resume changes it.
    return enabled.value
}

/**
 * The Account notifications card: per-kind prefs as switches, with copy that changes when
 * notifications are off on the phone. A kind with no saved pref reads as on.
 */
@Composable
fun NotificationsCard(
    modifier: Modifier,
    switches: Map<String, Boolean>,
    onSwitch: (Push.Kind, Boolean) -> Unit,
) {
    val context = LocalContext.current
    // Only decides whether the warning and settings button appear; the switches below still show
    // the saved prefs while this is false.
    val systemOn = rememberNotificationsEnabled()
    WhiteCard(modifier) {
        CardTitle("Notifications")
        if (!systemOn) {
            Text(
                "Notifications are off for court:scout on this phone, so none of these can show.",
                style = ts(13f, 400, Ink.label2, lineHeight = 18f),
            )
            SettingsButton(onClick = { Push.openSettings(context) })
        }
        for (kind in Push.Kind.entries) {
            // A missing key gives null, and null != false is true, so it reads as on; only an
            // explicit false reads as off.
            val on = switches[kind.id] != false
            // The whole row flips the current value, while the switch passes its own new value.
            // The card holds no state, so a switch stays as drawn until the caller passes back an
            // updated map.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onSwitch(kind, !on) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(kind.title, style = ts(14f, 600))
                    Text(kind.description, style = ts(12f, 400, Ink.label2, lineHeight = 16f))
                }
                Spacer(Modifier.width(12.dp))
                GradientSwitch(checked = on, onCheckedChange = { onSwitch(kind, it) })
            }
        }
    }
}

/** Gradient pill switch (gradient fades in when on, gray when off) with a sliding white thumb. */
@Composable
fun GradientSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val shape = CircleShape
    // Animates from 0 to 1, driving both the gradient fade and the thumb position.
    val progress by animateFloatAsState(if (checked) 1f else 0f, label = "switch")
    Box(
        modifier = Modifier
            .size(52.dp, 32.dp)
            .clip(shape)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .drawBehind {
                // The gray base is always drawn, and the gradient is laid over it at alpha equal
                // to progress, so the two crossfade rather than swap.
                drawRect(color = Ink.unavail)
                drawRect(brush = Brush.horizontalGradient(Grads.pin), alpha = progress)
            }
            .padding(4.dp),
    ) {
        Box(
            modifier = Modifier
                .offset(x = (20f * progress).dp)
                .size(24.dp)
                .shadow(1.dp, shape)
                .background(Color.White, shape),
        )
    }
}

/** Slim brandTint strip shown while notifications are off, with a shortcut to system settings. */
@Composable
fun NotificationsOffStrip() {
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(brandTint)
            .padding(start = 14.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Notifications are off, so alerts only update when you open the app.",
            modifier = Modifier.weight(1f),
            style = ts(13f, 500, Ink.label, lineHeight = 17f),
        )
        TextButton(onClick = { Push.openSettings(context) }) { Text("Open settings") }
    }
}

/**
 * Tinted pill-shaped text button used as the settings shortcut on the notifications card.
 */
@Composable
fun SettingsButton(label: String = "Open settings", onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .height(32.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(brandTint)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 7.dp),
        style = ts(13f, 700, brand),
    )
}

/** The prompt controller: while [showing] and still explaining, shows a dialog whose confirm
 * button launches the system notification permission request. */
@Composable
fun rememberNotifyAsk(showing: Boolean): NotifyAsk {
    val context = LocalContext.current
    // Remembered without keys, so the same NotifyAsk survives recomposition. It is built from the
    // application context rather than the activity.
    val ask = remember { NotifyAsk(context.applicationContext) }
    // The result callback is empty, so the permission outcome is not handled here.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Both flags must be true. Every exit from the dialog (dismiss, Continue, Not now) clears
    // explaining.
    if (ask.explaining && showing) {
        AlertDialog(
            onDismissRequest = { ask.explaining = false },
            confirmButton = {
                TextButton(onClick = {
                    ask.explaining = false
                    if (Build.VERSION.SDK_INT >= 33) {
                        launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    }
                }) { Text("Continue") }
            },
            dismissButton = { TextButton(onClick = { ask.explaining = false }) { Text("Not now") } },
            title = { Text("Turn on notifications?") },
            text = {
                Text(
                    "court:scout texts you automatically. Notifications let these same alerts show up while the app is closed.",
                )
            },
        )
    }
    return ask
}
