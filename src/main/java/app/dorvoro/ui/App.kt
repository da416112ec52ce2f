/*
 * Builds the app's top-level screens from the account view model's state. App collects that state
 * and shows nothing, the sign-in screen or Main, with a launch splash laid over them until loading
 * ends and a minimum hold has passed. Main keeps the signed-in board's UI state as local Compose
 * state (tab, basket, venue bloom, gear menu, sheet and booking web task) and turns every callback
 * into calls on CourtsViewModel or AccountViewModel. Deep links, lifecycle events and back presses
 * all reset or step through that same state. While a web task is set, the booking pages replace
 * the whole board.
 */
package app.dorvoro.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.dorvoro.data.BookingsList
import app.dorvoro.domain.Basket
import app.dorvoro.domain.BookingStatus
import app.dorvoro.domain.DeepLinks
import app.dorvoro.push.Push
import app.dorvoro.ui.booking.BookingPage
import app.dorvoro.ui.booking.BookingWebScreen
import app.dorvoro.ui.courts.CourtsViewModel
import app.dorvoro.ui.courts.GridScreen
import kotlinx.coroutines.delay

/** The shortest time the launch splash stays on screen. */
private const val LAUNCH_HOLD_MS = 700L

/**
 * The application shell: routes between the three coarse states the account can be in — still restoring the session
 * (nothing), signed out (the auth screen), and the app proper — and keeps a launch splash over them until the session
 * has resolved and [LAUNCH_HOLD_MS] has passed.
 *
 * @param deepLink a tapped link, waiting for the app to have somewhere to go.
 * @param onDeepLinkHandled called once [deepLink] has been opened.
 * @param model the account view model.
 */
@Composable
fun App(
    deepLink: DeepLinks.Target?,
    onDeepLinkHandled: () -> Unit,
    model: AccountViewModel = viewModel(),
) {
    // Collection stops while the lifecycle is below STARTED, so the state read here is the last
    // value seen while the app was in front.
    val state by model.state.collectAsStateWithLifecycle()
    val account = state.account
    // Saved, so the splash does not run again after a configuration change.
    var launched by rememberSaveable { mutableStateOf(false) }

    // This runs again after a configuration change, but launched is then already restored as true,
    // so setting it again changes nothing.
    LaunchedEffect(Unit) {
        delay(LAUNCH_HOLD_MS)
        launched = true
    }

    Box(Modifier.fillMaxSize()) {
        when {
            // While loading, nothing is composed under the splash, so neither the sign-in screen
            // nor the board starts its work before the session is known.
            state.loading -> Unit
            account == null -> AuthScreen(model)
            else -> Main(account.uid, model, deepLink, onDeepLinkHandled)
        }

        // The splash sits last in the tree, over everything; it appears without animation and fades out.
        AnimatedVisibility(
            visible = state.loading || !launched,
            enter = EnterTransition.None,
            exit = fadeOut(animationSpec = tween(250)),
        ) {
            // The splash stays while loading or not launched. If the session resolves at 300 ms,
            // it stays until 700 ms. If the session resolves at 1200 ms, it stays until then and
            // fades over 250 ms.
            LaunchScreen()
        }
    }
}

/**
 * The board for a signed-in account.
 *
 * The courts view model is keyed on the uid, so each account gets its own.
 */
@Composable
private fun Main(
    uid: String,
    model: AccountViewModel,
    deepLink: DeepLinks.Target?,
    onDeepLinkHandled: () -> Unit,
) {
    val session = model.session
    // The view model is stored in model.session, not in the activity. The uid in the key means a
    // different account gets a different CourtsViewModel instance.
    val courts =
        viewModel<CourtsViewModel>(
            viewModelStoreOwner = session,
            key = "courts-$uid",
            factory = CourtsViewModel.factory(uid),
        )

    val board by courts.state.collectAsStateWithLifecycle()
    val sync by courts.sync.collectAsStateWithLifecycle()
    val accountState by model.state.collectAsStateWithLifecycle()
    val toast = remember { ToastState() }
    // This requires the composition to be hosted directly by an Activity. The activity is handed
    // to deleteAccount from the account sheet.
    val activity = LocalContext.current as Activity
    var tab by rememberSaveable { mutableStateOf(Tab.GRID) }

    var basketOpen by rememberSaveable { mutableStateOf(false) }

    // The venue bloom floats over the board.
    var bloomOpen by rememberSaveable { mutableStateOf(false) }

    var gearOpen by rememberSaveable { mutableStateOf(false) }

    // The last sheet asked for stays composed after [sheet] is cleared, so it can animate away.
    var sheet by rememberSaveable { mutableStateOf<Sheet?>(null) }
    // held keeps the last non-null sheet, so the sheet is still composed with visible false when
    // sheet is cleared, and it can animate out.
    var held by rememberSaveable { mutableStateOf<Sheet?>(null) }
    // This assignment runs during composition, so held follows sheet whenever sheet is non-null.
    // It stays unchanged once sheet becomes null.
    sheet?.let { held = it }

    // Plain state, not `rememberSaveable`: the booking pages are not written into instance state.
    var web by remember { mutableStateOf<WebTask?>(null) }

    // Registers this device for pushes to the signed-in account.
    LaunchedEffect(uid) { Push.register(uid) }

    // The argument is true only while no booking pages are up. The returned object's afterAlert is
    // called after alerts are confirmed.
    val askNotifications = rememberNotifyAsk(web == null)

    val notificationsDenied = !rememberNotificationsEnabled()

    // A tapped link closes whatever is open and goes where it points.
    LaunchedEffect(deepLink) {
        // Both branches close every overlay and any booking pages before moving, so the link never
        // opens beneath a sheet or web task. onDeepLinkHandled comes last, after the navigation
        // state is set.
        when (deepLink) {
            is DeepLinks.Target.VenueDay -> {
                web = null
                basketOpen = false
                bloomOpen = false
                gearOpen = false
                sheet = null
                tab = Tab.GRID
                courts.open(deepLink.venueId, deepLink.date)
                onDeepLinkHandled()
            }

            DeepLinks.Target.Bookings -> {
                web = null
                basketOpen = false
                bloomOpen = false
                gearOpen = false
                sheet = null
                tab = Tab.BOOKINGS
                onDeepLinkHandled()
            }

            // When the caller clears the link after it is handled, the effect runs again with null
            // and does nothing.
            null -> Unit
        }
    }

    // The effect fires on each change of basketOpen to true. It also fires when an open basket is
    // restored after a configuration change, since the effect restarts with the restored value.
    LaunchedEffect(basketOpen) { if (basketOpen) courts.onBasketOpened() }

    // The board counts as visible only while the app is started and no booking page covers it; it syncs on each start
    // while in front.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // front is false while booking pages cover the board. Because it is a key of the effect below,
    // every change of front replaces the observer.
    val front = web == null
    // Adding an observer makes it catch up to the current lifecycle state. So when booking pages
    // close while the app is started, the new observer gets ON_START at once, sets visible to true
    // and runs syncOnOpen.
    DisposableEffect(lifecycle, front) {
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        courts.setVisible(front)
                        if (front) courts.syncOnOpen()
                    }

                    Lifecycle.Event.ON_STOP -> courts.setVisible(false)
                    else -> Unit
                }
            }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // This runs when front changes and when Main leaves composition, such as on sign-out,
            // so the view model is never left marked visible.
            courts.setVisible(false)
        }
    }

    when (val task = web) {
        null -> {
            // Back closes the topmost overlay first, then returns to the grid.
            BackHandler(
                enabled = sheet != null || bloomOpen || gearOpen || basketOpen || tab != Tab.GRID,
            ) {
                // Overlays close one per press, topmost first. With a sheet and the basket both
                // open, the first press clears the sheet, the second closes the basket, and a
                // further press on the bookings tab returns to the grid.
                when {
                    sheet != null -> sheet = null
                    bloomOpen -> bloomOpen = false
                    gearOpen -> gearOpen = false
                    basketOpen -> basketOpen = false
                    else -> tab = Tab.GRID
                }
            }

            PageBackground {
                // Cancelled bookings are not shown.
                val bookings =
                    accountState.bookings.filterNot { it.status == BookingStatus.CANCELLED }

                // Both pages stay composed; the one not selected is kept offstage.
                Box(Modifier.fillMaxSize().offstage(tab != Tab.BOOKINGS)) {
                    // onManage builds a WebTask with the venue as its second argument. A task
                    // whose loginTo is set is shown as a login flow, and closing it resyncs that
                    // venue's bookings.
                    BookingsPage(
                        bookings = bookings,
                        alerts = board.alerts,
                        venues = board.directory,
                        basket = board.basket,
                        today = board.today,
                        sync = sync,
                        onRefresh = { courts.syncBookings() },
                        onManage = { venue -> web = WebTask(listOf(BookingPage(BookingsList.url(venue.slug), "${venue.name} · Bookings")), venue) },
                        onRemoveAlerts = { ids, dropId ->
                            ids.forEach { courts.removeAlert(it) }
                            courts.keep(Basket.Drop.Kind.ALERT, dropId)
                            toast.show("Alert removed")
                        },
                        // Cancelling only puts the booking in the basket; nothing is cancelled until the basket is
                        // confirmed.
                        onCancelBooking = { booking, venue ->
                            courts.markDrop(Basket.Drop.of(booking, venue))
                            toast.show("${booking.courtName} in the basket to cancel", ToastState.Tone.COURT)
                        },
                        onOpenFeedback = courts::openFeedback,
                        onOpenAccount = { gearOpen = true },
                        notificationsDenied = notificationsDenied,
                    )
                }

                // Both pages stay composed, so the state each page remembers survives tab
                // switches.
                Box(Modifier.fillMaxSize().offstage(tab == Tab.BOOKINGS)) {
                    GridScreen(
                        state = board,
                        vm = courts,
                        toast = toast,
                        onBloom = { bloomOpen = true },
                        onGear = { gearOpen = true },
                        onAddVenue = { sheet = Sheet.VENUES },
                    )
                }

                // A short block stops the confirm with a toast. Otherwise the alerts are saved, and the cancellation
                // and booking pages open, or the alert change is reported.
                val confirmBasket: () -> Unit = {
                    val short = board.basket.shortBlocks().firstOrNull()
                    if (short != null) {
                        // Only the first short block is reported. Nothing is saved or confirmed
                        // until every short block is resolved.
                        toast.show(shortLine(short), ToastState.Tone.COURT)
                    } else {
                        // Both counts are read before saveWaits and confirmDrops run, so they
                        // describe the basket as it stood when confirm was tapped.
                        val alerts = board.basket.waitBlocks().sumOf { it.alertCount }
                        val removing = board.basket.drops.count { it.kind == Basket.Drop.Kind.ALERT }
                        courts.saveWaits()
                        val bookingPages =
                            board.basket.blocks()
                                .flatMap { b -> b.links.map { BookingPage(it, "${b.venueName} · ${b.court.name}") } }
                        basketOpen = false
                        // The callback receives the cancellation pages. They come before the
                        // booking links, so cancellations open first in the web screen.
                        courts.confirmDrops { drops ->
                            val pages = drops + bookingPages
                            // Pages take priority over any toast. For example, 2 alerts with a
                            // booking link open the web screen and show no alert toast. With 1
                            // alert and 2 removals, only "Alert set" is shown.
                            when {
                                pages.isNotEmpty() -> web = WebTask(pages)
                                alerts == 1 -> toast.show("Alert set: you'll hear if a court frees up")
                                alerts > 1 -> toast.show("$alerts alerts set: you'll hear if a court frees up")
                                removing == 1 -> toast.show("Alert removed")
                                removing > 1 -> toast.show("$removing alerts removed")
                            }
                            // Notification permission is asked for after an alert has been set.
                            if (alerts > 0) askNotifications.afterAlert()
                        }
                    }
                }
                BasketSheet(
                    open = basketOpen,
                    basket = board.basket,
                    onRemove = courts::remove,
                    onRemoveWait = courts::remove,
                    onRemoveDrop = courts::remove,
                    onRepeat = courts::repeat,
                    onConfirm = confirmBasket,
                    onDismiss = { basketOpen = false },
                )

                // While the basket is open, the tab bar highlights the basket tab, but the
                // selected tab underneath is kept.
                val shown = if (basketOpen) Tab.BASKET else tab
                val bookingCount = bookingsCount(bookings, board.alerts, board.today)

                // Tapping the grid tab on the bookings tab falls to the last branch and selects
                // the grid. Tapping it again on the grid, with the basket closed, opens the bloom,
                // and a third tap closes it.
                TabBar(
                    active = shown,
                    basketCount = board.basket.size,
                    bookingsCount = bookingCount,
                    onTab = { t ->
                        when {
                            // The basket tab opens and closes the basket instead of selecting anything.
                            t == Tab.BASKET -> {
                                bloomOpen = false
                                basketOpen = !basketOpen
                            }

                            // The grid tab, tapped while on the grid, toggles the venue bloom.
                            t == Tab.GRID && bloomOpen -> bloomOpen = false
                            // With the basket open, a grid tap is handled by the last branch
                            // instead, which closes the basket.
                            t == Tab.GRID && !basketOpen && tab == Tab.GRID -> bloomOpen = true
                            else -> {
                                bloomOpen = false
                                basketOpen = false
                                tab = t
                            }
                        }
                    },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )

                // Later children draw above earlier ones in this Box. So the toast sits above the
                // tab bar, and the bloom, gear menu and sheets sit above the toast.
                Toast(toast)

                Bloom(
                    open = bloomOpen,
                    wheel = board.wheel,
                    current = board.venue,
                    onPick = { s ->
                        courts.select(s)
                        tab = Tab.GRID
                        bloomOpen = false
                    },
                    onDismiss = { bloomOpen = false },
                )

                GearMenu(
                    open = gearOpen,
                    onPick = { entry ->
                        gearOpen = false
                        when (entry) {
                            GearItem.ACCOUNT -> sheet = Sheet.ACCOUNT
                            GearItem.VENUES -> sheet = Sheet.VENUES
                            // Log out signs out at once, without a sheet. Once the account in
                            // state is null, App swaps Main for the sign-in screen.
                            GearItem.LOG_OUT -> model.signOut()
                        }
                    },
                    onDismiss = { gearOpen = false },
                )

                held?.let { which ->
                    when (which) {
                        // The account sheet is composed only while an account is present, so it is
                        // skipped if the account clears while the sheet is held.
                        Sheet.ACCOUNT ->
                            accountState.account?.let { account ->
                                AccountSheet(
                                    visible = sheet == Sheet.ACCOUNT,
                                    account = account,
                                    busy = accountState.busy,
                                    message = accountState.message,
                                    onSignOut = model::signOut,
                                    onDelete = { model.deleteAccount(activity) },
                                    onDismiss = { sheet = null },
                                    notify = accountState.notify,
                                    onNotify = model::setNotify,
                                )
                            }

                        Sheet.VENUES ->
                            VenuesSheet(
                                visible = sheet == Sheet.VENUES,
                                directory = board.directory,
                                savedIds = board.savedIds,
                                onAdd = { id -> courts.addVenue(id) },
                                onRemove = { id -> courts.removeVenue(id) },
                                onDismiss = { sheet = null },
                            )
                    }
                }
            }
        }

        // While booking pages are up, they are all that is shown.
        else -> {
            // A login task and a booking task share the web screen but differ in how they finish.
            val loginTo = task.loginTo
            if (loginTo != null) {
                // Pages opened to log in at a venue; closing them reloads that venue's bookings.
                val onDone: () -> Unit = {
                    web = null
                    courts.syncBookings(loginTo.id)
                }
                // Closing the screen and finishing the flow both run the same lambda: the pages
                // clear and that venue's bookings are fetched again.
                BookingWebScreen(
                    pages = task.pages,
                    onDone = onDone,
                    onClose = onDone,
                    hint = "Log in to see your bookings, then finish.",
                )
            } else {
                // After booking pages close, cancellation results are reported before booking
                // results, each as its own toast when a message comes back.
                val onDone: () -> Unit = {
                    web = null
                    courts.afterCancel { toast.show(it, ToastState.Tone.COURT) }
                    courts.afterBooking { toast.show(it, ToastState.Tone.COURT) }
                }
                BookingWebScreen(
                    pages = task.pages,
                    onDone = onDone,
                    onClose = onDone,
                    onConfirmed = { url, booking ->
                        val message = courts.confirmed(url, booking)
                        if (message != null) toast.show(message, ToastState.Tone.COURT)
                    },
                )
            }
        }
    }
}

/**
 * Keeps a layer composed and measured while laying it out at zero size, so it takes no room on screen.
 */
private fun Modifier.offstage(hidden: Boolean): Modifier {
    // When the layer is not hidden, the modifier chain is returned unchanged, so visible pages lay
    // out normally.
    if (!hidden) return this
    // The child is still measured with the incoming constraints, so its layout stays current while
    // hidden.
    return layout { measurable, constraints ->
        measurable.measure(constraints)
        // The child is reported as 0 by 0 and never placed, so it draws nothing and takes no room.
        layout(0, 0) {}
    }
}
