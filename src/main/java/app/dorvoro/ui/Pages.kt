/*
 * The board's pages beside the grid: the bookings page (upcoming bookings and alerts, the venues
 * that need a login, refresh, share, cancel and feedback), the account sheet (log out, delete,
 * notification switches, the calendar copy) and the venues sheet (home venues, and the others
 * nearest first). Every action is handed to the caller; nothing here keeps data of its own.
 */
package app.dorvoro.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import app.dorvoro.auth.Account
import app.dorvoro.domain.Alert
import app.dorvoro.domain.Basket
import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingShare
import app.dorvoro.domain.IsoDates
import app.dorvoro.domain.Times
import app.dorvoro.domain.Venue
import app.dorvoro.push.Push
import app.dorvoro.ui.courts.SyncState
import app.dorvoro.ui.theme.CbIcons
import app.dorvoro.ui.theme.Grads
import app.dorvoro.ui.theme.Ink
import app.dorvoro.ui.theme.cssLinear
import java.io.File

/**
 * The bookings page: the venues whose bookings need a login, then the upcoming bookings and alert
 * runs, earliest first. Pull down to sync the bookings again.
 *
 * @param onRemoveAlerts gets the ids of a run's alerts and the id its drop goes by in the basket
 *   (the run's group, or the alert's own id), so a pending drop of the same alerts is taken back.
 * @param onCancelBooking gets the booking and its venue's name.
 * @param onOpenFeedback gets the context to open the feedback page from.
 */
@Composable
fun BookingsPage(
    bookings: List<Booking>,
    alerts: List<Alert>,
    venues: List<Venue>,
    basket: Basket,
    today: String,
    sync: SyncState,
    onRefresh: () -> Unit,
    onManage: (Venue) -> Unit,
    onRemoveAlerts: (List<String>, String) -> Unit,
    onCancelBooking: (Booking, String) -> Unit,
    onOpenFeedback: (Context) -> Unit,
    onOpenAccount: () -> Unit,
    notificationsDenied: Boolean,
) {
    val context = LocalContext.current
    val rows = remember(bookings, alerts, today) { pageRows(bookings, alerts, today) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Spacer(Modifier.height(4.dp))
        GlassHeader(CbIcons.calendarTab, trailing = { GearButton(onOpenAccount) }) {
            // weight(1f) lets the title take all space left in the row after fixed-size siblings.
            HeaderTitle("Bookings",
                Modifier.weight(1f),
            )
        }
        if (notificationsDenied) NotificationsOffStrip()

        // The sync's running flag drives both the box's refreshing state and the spinner, as on
        // the grid.
        val pullState = rememberPullToRefreshState()
        val pullT = if (sync.running) 1f else pullState.distanceFraction.coerceIn(0f, 1f)
        PullToRefreshBox(
            isRefreshing = sync.running,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxWidth().weight(1f),
            state = pullState,
            indicator = {
                if (pullT > 0f) BounceSpinner(
                    Modifier.align(Alignment.TopCenter).zIndex(1f).size(48.dp)
                        .graphicsLayer {
                            translationY = 16.dp.toPx() * pullT
                            alpha = pullT
                            scaleX = 0.6f + 0.4f * pullT; scaleY = scaleX
                        })
            },
        ) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A venue whose list could not be read wants its login page first.
                items(sync.needsLogin, key = { "l|${it.id}" }) { venue ->
                    PageRow(
                        "Log in to ${venue.name}",
                        "Your bookings there can't be read until you do",
                        onClick = { onManage(venue) },
                        leading = {
                            // A 28dp square clipped to 8dp corners; clip comes before background
                            // so the fill follows the rounded shape.
                            Box(
                                Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(Ink.fill1),
                                contentAlignment = Alignment.Center) {
                                // Icon is 14dp, half the box, centered by contentAlignment; null
                                // description marks it as decorative.
                                Icon(CbIcons.lock, null,
                                    Modifier.size(14.dp),
                                    tint = Ink.label2)
                            }
                        },
                        trailing = {},
                    )
                }
                if (rows.isEmpty()) {
                    item(key = "empty") {
                        Text(
                            "No upcoming bookings or alerts.",
                            Modifier.fillMaxWidth().padding(vertical = 24.dp),
                            style = ts(14f, 500, Ink.label2), textAlign = TextAlign.Center,
                        )
                    }
                }
                items(rows, key = { r -> if (r is Booking) "b|${r.id}" else "a|${(r as AlertRun).venueId}|${r.date}|${r.ids.first()}" }) { r ->
                    when (r) {
                        is Booking -> {
                            val venue = venues.find { it.id == r.venueId }
                            BookingRow(r, venue, basket.isDropped(Basket.Drop.Kind.BOOKING, r.id),
                                onManage = venue?.let { { onManage(it) } },
                                onShare = { share(context, r, venue?.name ?: r.venueId) },
                                onCancel = { onCancelBooking(r, venue?.name ?: r.venueId) })
                        }
                        is AlertRun -> {
                            val key = r.group ?: r.ids.first()
                            AlertRow(r, venues.find { it.id == r.venueId }?.name ?: r.venueId,
                                basket.isDropped(Basket.Drop.Kind.ALERT, key)) { onRemoveAlerts(r.ids, key) }
                        }
                    }
                }
                item(key = "feedback") {
                    Box(Modifier.fillMaxWidth().padding(top = 18.dp), contentAlignment = Alignment.Center) {
                        SettingsButton("Send feedback") { onOpenFeedback(context) }
                    }
                }
            }
        }
    }
}

/** The tab badge: how many upcoming bookings and alert runs the bookings page lists. */
fun bookingsCount(bookings: List<Booking>, alerts: List<Alert>, today: String): Int =
    pageRows(bookings, alerts, today).size

/** The page's rows: bookings from [today] on and the alert runs from then, by their start. */
private fun pageRows(bookings: List<Booking>, alerts: List<Alert>, today: String): List<Any> =
    (bookings.filter { it.date >= today } + alertRuns(alerts, today)).sortedWith(BookingsPageComparator())

/** Where a page row starts, as "date HH:MM", so rows sort by date and then by time. */
internal fun Any?.startOf(): String = when (this) {
    is Booking -> "$date ${Times.toHhMm(start)}"
    is AlertRun -> "$date ${Times.toHhMm(from)}"
    else -> ""
}

/**
 * The alerts from [today] on as runs: one per venue, date and group (an alert with no group
 * stands alone, as it does in the basket), with touching or overlapping spans joined.
 */
private fun alertRuns(alerts: List<Alert>, today: String): List<AlertRun> =
    alerts.filter { it.date != null && it.date >= today }
        .groupBy { Triple(it.venueId, it.date!!, it.group ?: it.id) }
        .flatMap { (key, list) ->
            buildList {
                for (a in list.sortedBy { it.fromMinute }) {
                    val last = lastOrNull()
                    if (last != null && a.fromMinute <= last.to) {
                        set(lastIndex, last.copy(to = maxOf(last.to, a.toMinute), ids = last.ids + a.id))
                    } else {
                        add(AlertRun(key.first, key.second, a.fromMinute, a.toMinute, listOf(a.id), a.group))
                    }
                }
            }
        }

/** One row of a page: a 28dp mark, a title over a line of detail, and trailing actions. */
@Composable
private fun PageRow(
    title: String,
    detail: String,
    onClick: (() -> Unit)? = null,
    leading: @Composable () -> Unit,
    trailing: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Column(Modifier.weight(1f)) {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = ts(13f, 600, lineHeight = 16.25f))
            Text(detail, maxLines = 1, overflow = TextOverflow.Ellipsis, style = ts(11f, 500, color = Ink.label2))
        }
        trailing()
    }
}

/**
 * A booking: tapping it opens the venue's own bookings; it shares, and goes into the basket to
 * cancel unless it is there already.
 */
@Composable
private fun BookingRow(
    b: Booking,
    venue: Venue?,
    dropped: Boolean,
    onManage: (() -> Unit)?,
    onShare: () -> Unit,
    onCancel: () -> Unit,
) {
    val venueName = venue?.name ?: b.venueId
    PageRow(
        "${b.courtName} · ${Times.toHhMm(b.start)}–${Times.toHhMm(b.end)}",
        if (dropped) "$venueName · in the basket to cancel"
        else "$venueName · ${IsoDates.label(b.date)}" + (b.gatePin?.let { " · PIN $it" } ?: ""),
        onClick = onManage,
        leading = {
            // The day of the month on the booked gradient.
            Box(
                Modifier.size(28.dp).clip(RoundedCornerShape(8.dp))
                    .drawBehind { drawRect(cssLinear(135f, Grads.confirmed, size.width, size.height)) },
                contentAlignment = Alignment.Center,
            ) { Text("${IsoDates.dayOfMonth(b.date)}", style = ts(12f, 700, Color.White)) }
        },
        trailing = {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                SettingsButton("Share", onClick = onShare)
                if (!dropped) RowButton("Cancel", tint = Ink.danger, background = Ink.dangerTint, onClick = onCancel)
            }
        },
    )
}

/** A run of alerts at one venue on one date, with its remove button. */
@Composable
private fun AlertRow(run: AlertRun, venueName: String, dropped: Boolean, onRemove: () -> Unit) {
    PageRow(
        "${IsoDates.label(run.date)} ${Times.toHhMm(run.from)}–${Times.toHhMm(run.to)}",
        if (dropped) "$venueName · removed on Confirm" else "$venueName · you'll hear if a court frees up",
        leading = {
            BellSquare()
        },
        trailing = { RowButton("Remove", onClick = onRemove) },
    )
}

/**
 * Shares a booking through the system chooser: its text as the message, and its calendar file,
 * written to the cache and handed over through the app's file provider.
 */
private fun share(context: Context, booking: Booking, venueName: String) {
    val dir = File(context.cacheDir, "shared").apply { mkdirs() }
    val file = File(dir, BookingShare.icsFileName(booking)).apply { writeText(BookingShare.ics(booking, venueName)) }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.share", file)
    val send = Intent(Intent.ACTION_SEND)
        .setType(BookingShare.ICS_TYPE)
        .putExtra(Intent.EXTRA_SUBJECT, BookingShare.SUBJECT)
        .putExtra(Intent.EXTRA_TEXT, BookingShare.text(booking, venueName))
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, BookingShare.SUBJECT))
}

/**
 * A bottom sheet over the board, in the basket sheet's frame: a drag handle and [title], then
 * [content].
 */
@Composable
private fun BoxScope.PageSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val sheetShape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        RollSheet(
            visible,
            onDismiss,
            0.25f,
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .height(maxHeight * 0.86f),
            Modifier
                .dropShadow(
                    sheetShape,
                    Shadow(radius = 24.dp, color = Color(0x24000000), offset = DpOffset(0.dp, (-6).dp)),
                )
                .clip(sheetShape)
                .background(Ink.sheet)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null, onClick = {}, // swallow, don't dismiss
                )
                .navigationBarsPadding(),
        ) {
            Column(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Drag handle.
                Box(Modifier.size(width = 36.dp, height = 5.dp).clip(RoundedCornerShape(3.dp)).background(Ink.label3))
                Spacer(Modifier.height(6.dp))
                Text(title, modifier = Modifier.fillMaxWidth(), style = ts(15f, 700, spacing = -0.01f))
            }
            content()
        }
    }
}

/**
 * The account sheet: who is signed in, log out and delete, the notification switches and the
 * calendar copy. Deleting asks first; a message from the account is shown until dismissed.
 *
 * @param onDismissMessage clears [message]; by default on the activity's account view model,
 *   which holds it.
 */
@Composable
fun BoxScope.AccountSheet(
    visible: Boolean,
    account: Account,
    busy: Boolean,
    message: String?,
    onSignOut: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    notify: Map<String, Boolean>,
    onNotify: (Push.Kind, Boolean) -> Unit,
    onDismissMessage: () -> Unit = viewModel<AccountViewModel>()::dismissMessage,
) {
    var confirming by rememberSaveable { mutableStateOf(false) }
    PageSheet(visible, onDismiss, "Account") {
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            WhiteCard {
                CardTitle(account.displayName ?: account.email ?: "Signed in")
                account.email?.let { Text(it, style = ts(13f, 400, Ink.label2)) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SettingsButton("Log out", onClick = onSignOut)
                    // While busy the delete already asked for is running.
                    SettingsButton(if (busy) "Deleting…" else "Delete account") { if (!busy) confirming = true }
                }
            }
            NotificationsCard(Modifier, notify, onNotify)
            CalendarCard(Modifier)
        }
    }

    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(onClick = { confirming = false; onDelete() }) {
                    // Ink.danger marks the destructive choice apart from the neutral Keep label.
                    Text("Delete", color = Ink.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) {
                    // Neutral choice that leaves the account untouched.
                    Text("Keep")
                }
            },
            title = { Text("Delete your account?") },
            text = {
                // States the delete scope: server data and on-device calendar events and sign-in
                // go, venue bookings stay, and sign-in is needed to confirm.
                Text(
                    "Your saved venues, bookings and sign-in are removed for good, " +
                        "and so are the app's calendar events and venue sign-in on this " +
                        "phone. Bookings already made at venues are not cancelled. " +
                        "You'll sign in once more to confirm.")
            },
        )
    }

    message?.let {
        AlertDialog(
            onDismissRequest = onDismissMessage,
            confirmButton = { TextButton(onClick = onDismissMessage) { Text("OK") } },
            text = { Text(it) },
        )
    }
}

/**
 * The venues sheet: the home venues with remove, then every other venue nearest first (from
 * central London while the phone's location is unknown) with add.
 */
@Composable
fun BoxScope.VenuesSheet(
    visible: Boolean,
    directory: List<Venue>,
    savedIds: List<String>,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Asked for only while the sheet is up.
    val here = rememberHere(visible)
    val saved = savedIds.mapNotNull { id -> directory.find { it.id == id } }
    val others = remember(directory, savedIds, here) {
        directory.filterNot { it.id in savedIds }
            .map { it to milesTo(here ?: CentralLondon, it) }
            .sortedWith(VenuesSheetComparator())
    }
    PageSheet(visible, onDismiss, "Venues") {
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item(key = "saved") {
                if (saved.isEmpty()) {
                    WhiteCard {
                        // CardTitle precedes the hint so the heading reads first in the column.
                        CardTitle("Your venues")
                        // Muted style via Ink.label2 at 13f and 400 marks this as secondary hint
                        // text under the title.
                        Text("None yet. Find one below.", style = ts(13f, 400, Ink.label2))
                    }
                } else {
                    WhiteCard {
                        CardTitle("Your venues")
                        for (v in saved) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(v.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = ts(14f, 600))
                                RowButton("Remove") { onRemove(v.id) }
                            }
                        }
                    }
                }
            }
            item(key = "gap") { Spacer(Modifier.height(6.dp)) }
            items(others, key = { it.first.id }) { (v, miles) ->
                PageRow(
                    v.name,
                    listOfNotNull(v.town ?: v.address, miles?.takeIf { here != null }?.let { "%.1f mi".format(it) })
                        .joinToString(" · "),
                    onClick = { onAdd(v.id) },
                    leading = { GradCircle(28.dp, Grads.pin, CbIcons.pin, 14.dp) },
                    trailing = { SettingsButton("Add") { onAdd(v.id) } },
                )
            }
        }
    }
}
