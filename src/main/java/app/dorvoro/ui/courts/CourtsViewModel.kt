package app.dorvoro.ui.courts

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.dorvoro.data.AvailabilityDay
import app.dorvoro.data.AvailabilityFreshness
import app.dorvoro.data.AvailabilityStore
import app.dorvoro.data.BasketStore
import app.dorvoro.data.BookingSync
import app.dorvoro.data.BookingsSyncer
import app.dorvoro.data.ConfirmedBooking
import app.dorvoro.data.UserRepository
import app.dorvoro.data.VenueDirectory
import app.dorvoro.domain.Alert
import app.dorvoro.domain.Basket
import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingStatus
import app.dorvoro.domain.IsoDates
import app.dorvoro.domain.Venue
import app.dorvoro.domain.VenueRules
import app.dorvoro.ui.booking.BookingPage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

private const val AHEAD_DAYS = 28
/**
 * With at most 28 days ahead, 27 is the highest zero-based day index.
 */
const val MAX_WINDOW_DAYS = 27
const val DEFAULT_WINDOW_DAYS = 13

/**
 * Owns the court listing screen for one signed-in user. It rebuilds [CourtsUiState] when
 * venues, availability, the user's data, the selected venue, or London time changes; the timer
 * only runs while the screen is visible.
 */
class CourtsViewModel internal constructor(
    uid: String,
    /** Where the basket is kept between sessions. */
    private val store: BasketStore,
    /** Syncs the account's bookings. */
    internal val syncer: BookingsSyncer,
    venues: VenueDirectory,
) : ViewModel() {
    internal val user = UserRepository(uid)

    // The clock and the selection change independently, so screen state is derived from both.
    private val clock = MutableStateFlow(LondonNow.now())
    /** The venue id, [ALL], or null when none has been chosen. */
    private val selection = MutableStateFlow<String?>(null)

    /** The week on screen, as an offset: 0 is this week. */
    private val weekIndex = MutableStateFlow(0)

    /** The day open in detail, if any. */
    private val detailDate = MutableStateFlow<String?>(null)

    /** The stored basket, from the current London time on. */
    private val basket = MutableStateFlow(store.load().from(clock.value.date, clock.value.minute))

    init {
        // drop(1) skips the value loaded from the store, so loading alone never writes it back.
        viewModelScope.launch { basket.drop(1).collect { store.save(it) } }
    }
    private val directory: StateFlow<List<Venue>> = venues.venues
    private val ownRules: StateFlow<Map<String, VenueRules>> = venues.rules

    /** The user's home venue ids; null until they have loaded. */
    private val saved: StateFlow<List<String>?> =
        user.homeVenues().map<List<String>, List<String>?> { it }
            .catch { if (it is CancellationException) throw it; Log.w(TAG, "watch venues failed", it); emit(emptyList()) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * The account's bookings. The basket is pruned against them: a cancelled booking's drop
     * goes with it.
     */
    private val bookings: StateFlow<List<Booking>> = user.bookings()
        .catch { if (it is CancellationException) throw it; Log.w(TAG, "watch bookings failed", it); emit(emptyList()) }
        .onEach { list ->
            val cancelled = list.filter { it.status == BookingStatus.CANCELLED }.map { it.id }.toSet()
            // Only BOOKING drops are pruned; alert drops stay until confirmDrops or keep removes
            // them.
            basket.update { b ->
                b.copy(drops = b.drops.filterNot { it.kind == Basket.Drop.Kind.BOOKING && it.id in cancelled })
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The user's alerts. */
    private val alerts: StateFlow<List<Alert>> = user.alerts()
        .catch { if (it is CancellationException) throw it; Log.w(TAG, "watch alerts failed", it); emit(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** London "today" as a stable date key, so minute ticks do not rebuild week ranges. */
    private val today: Flow<String> = clock.map { it.date }.distinctUntilChanged()

    /** The venue on screen, or null when every home venue is shown. */
    private val shown: Flow<Venue?> = combine(selection, saved, directory) { picked, preference, venues ->
        when (picked) {
            // ALL clears the single venue, so shownIds falls back to every home venue.
            ALL -> null
            // With no choice yet, the first home venue is shown. It stays null until the home
            // venues load or the directory lists that id.
            null -> venues.find { it.id == preference?.firstOrNull() }
            else -> venues.find { it.id == picked }
        }
    }.distinctUntilChanged()

    /** The ids of the venues on screen, for the availability store. */
    private val shownIds: Flow<List<String>> = combine(shown, saved) { sel, pref ->
        when {
            sel != null -> listOf(sel.id)
            // Null (not loaded) and empty both give no ids, so nothing is fetched before the home
            // venues arrive.
            pref.isNullOrEmpty() -> emptyList()
            else -> pref
        }
    }.distinctUntilChanged()

    /** The furthest week the pager can show. */
    private val lastWeek: Flow<Int> = today.map { IsoDates.daysBetween(IsoDates.mondayOf(it), IsoDates.twoWeeks(it).last()) / 7 }.distinctUntilChanged()

    /** Cached availability for the venues on screen. */
    private val days: Flow<Map<String, Map<String, AvailabilityDay>>> = combine(shownIds, AvailabilityStore.days) { ids, all ->
        all.filterKeys { it in ids }
    }

    private val inputs: Flow<Inputs> = combine(
        directory,
        saved,
        shown,
        basket,
        combine(bookings, alerts) { b, a -> b to a },
    ) { list, preference, current, pendingBasket, (ownBookings, ownAlerts) ->
        Inputs(
            directory = list,
            saved = preference,
            venue = current,
            basket = pendingBasket,
            bookings = ownBookings,
            alerts = ownAlerts,
        )
    }

    val state: StateFlow<CourtsUiState> = combine(
        inputs,
        days,
        clock,
        combine(weekIndex, lastWeek) { w, last -> w to last },
        detailDate,
    ) { input, availability, time, window, date ->
        courtsState(input, availability, time, window, date)
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.Eagerly, CourtsUiState())

    /** The clock's ticker while the screen is visible. */
    private var ticking: Job? = null
    private val visible = MutableStateFlow(false)
    private val wakes = MutableStateFlow(0)

    init {
        // Fetches what the screen needs while it is visible, and again on each wake.
        viewModelScope.launch {
            // The combine waits for a value from each flow before it emits. Bumping wakes sends
            // the same demand again, so fetch runs once more when the screen turns visible.
            combine(
                visible,
                wakes,
                state.map { demandOf(it) }.distinctUntilChanged(),
            ) { active, _, demand -> demand.takeIf { active } }
                .collect { demand ->
                    demand?.let { fetch(it.venues, it.dates, force = false) }
                }
        }
    }

    /** True while [refresh] runs. */
    private val _refreshing = MutableStateFlow(false)
    val refreshing = _refreshing.asStateFlow()


    private val _sync = MutableStateFlow(SyncState())
    val sync = _sync.asStateFlow()

    /** One pass at a time, however it was asked for. */
    private val syncing = Mutex()

    /** Confirmation guids and booking ids already announced, held for this session only. */
    private val announced = mutableSetOf<String>()

    /** Bookings handed to the cancel pages, checked by [afterCancel]. */
    internal var cancels: List<Cancel> = emptyList()

    /** A booking the user asked to cancel, with the drop that asked for it. */
    internal data class Cancel(
        val drop: Basket.Drop,
        val booking: Booking,
        val guid: String?,
    )

    /** What must be fetched for the state on screen. */
    internal data class Demand(val venues: List<Venue>, val dates: List<String>)

    internal fun demandOf(s: CourtsUiState): Demand? {
        // Days before today are never fetched. With no date yet, or no day left, there is no
        // demand.
        val dates = s.dates.filter { it >= s.today }
        if (s.today.isEmpty() || dates.isEmpty()) return null
        // With no single venue shown, every home venue in the directory is fetched.
        val venues = s.venue?.let { listOf(it) } ?: s.wheel
        return Demand(venues, dates).takeIf { venues.isNotEmpty() }
    }

    /** Requests [dates] for each venue through the shared cache. */
    internal fun fetch(
        venues: List<Venue>,
        dates: List<String>,
        force: Boolean,
    ): List<Job> {
        // Read once so every expiry in this call uses the same screen state.
        val s = state.value
        return venues.mapNotNull { v ->
            AvailabilityStore.request(v, dates, force) { date, fetchedAt ->
                val (openDate, openMinute) = s.opensOn(v.id, date)
                // A cached day expires by its fetch time, how far it is from today, and when its
                // booking window opens.
                AvailabilityFreshness.expiresAt(fetchedAt, s.today, date, LondonNow.epochMs(openDate, openMinute))
            }
        }
    }

    /**
     * Forces a fetch of the given days for each venue, skipping days already past. A venue the
     * directory does not list is taken from the screen when it is the one shown.
     */
    private fun fetchNow(byVenue: Map<String, List<String>>): List<Job> {
        val all = directory.value
        return buildList {
            for ((id, dates) in byVenue) {
                // A venue not in the directory and not on screen is skipped.
                val venue = all.find { it.id == id } ?: state.value.venue?.takeIf { it.id == id } ?: continue
                addAll(fetch(listOf(venue), dates.distinct().filter { it >= clock.value.date }, force = true))
            }
        }
    }

    /** Forces a fetch of every venue and day on screen. */
    fun refresh() {
        val demand = demandOf(state.value) ?: return
        viewModelScope.launch {
            _refreshing.value = true
            try { fetch(demand.venues, demand.dates, force = true).joinAll() }
            finally { _refreshing.value = false }
        }
    }

    /** Opening the basket refetches the days its items are on. */
    fun onBasketOpened() {
        fetchNow(basket.value.items.groupBy({ it.venueId }, { it.date }))
    }

    /** Starts the clock ticking while the screen is visible, and stops it when hidden. */
    fun setVisible(visible: Boolean) {
        // The old ticker is cancelled first, so repeated calls never leave two tickers running.
        ticking?.cancel()
        this.visible.value = visible
        if (!visible) return
        // Updated at once so a screen coming back from hidden is not stale for up to one tick.
        clock.value = LondonNow.now()
        wakes.update { it + 1 }
        ticking = viewModelScope.launch {
            while (isActive) {
                delay(TICK_MS)
                clock.value = LondonNow.now()
            }
        }
    }

    /**
     * Null means every home venue, not "no choice", so the first-home-venue default does not come
     * back.
     */
    fun select(venueId: String?) { selection.value = venueId ?: ALL; detailDate.value = null }

    /** Opens a venue, and a day on it if given. */
    fun open(venueId: String, date: String?) {
        selection.value = venueId
        detailDate.value = date
        // The week the day sits in, offset from this one, so the pager lands on it.
        weekIndex.value = date?.let { (IsoDates.daysBetween(IsoDates.mondayOf(clock.value.date), it) / 7).coerceAtLeast(0) } ?: 0
    }

    /**
     * Clamped so the pager never goes past the two-week range or before this week.
     */
    fun showWeek(w: Int) { weekIndex.value = w.coerceIn(0, state.value.lastWeek) }

    /** Picks the day shown in detail. */
    fun selectDate(date: String) { detailDate.value = date }

    /** What a tap in the grid did to the basket. */
    sealed interface Tap {
        data object Done : Tap
        /** The toggle left a too-short block on this day; [block] is that block. */
        data class Short(val block: Basket.Block) : Tap
        /** The toggle would go past the longest booking allowed, [maxMinutes]. */
        data class TooLong(val maxMinutes: Int) : Tap
        /** The day is no longer in the grid, or the slot could not be toggled. */
        data object Gone : Tap
    }

    /** [saved] is null until the user's venues have loaded. */
    internal data class Inputs(
        val directory: List<Venue>,
        val saved: List<String>?,
        val venue: Venue?,
        val basket: Basket,
        val bookings: List<Booking>,
        val alerts: List<Alert>,
    )

    /** Adds or removes the slot at [minute] in the basket, and says what came of it. */
    fun toggle(venue: Venue, date: String, minute: Int): Tap {
        val day = state.value.day(venue.id, date) ?: return Tap.Gone
        val next = basket.value.toggle(venue, day, minute)
            ?: return basket.value.overMax(venue, day, minute)?.let(Tap::TooLong) ?: Tap.Gone
        basket.value = next
        return next.shortBlocks().firstOrNull { it.venueId == venue.id && it.date == date }
            ?.let(Tap::Short) ?: Tap.Done
    }

    /**
     * Where an alert already covers the slot at [minute], toggles dropping that alert's group.
     * Otherwise toggles a wait on the slot. Returns whether a wait is now held there; [onCap]
     * hears the cap when the wait was cut to it.
     */
    fun toggleAlert(venue: Venue, date: String, minute: Int, stepMinutes: Int, onCap: (Int) -> Unit = {}): Boolean {
        val engaged = state.value.alertAt(venue.id, date, minute)
        if (engaged != null) {
            // Grouped alerts are dropped as a whole group. An ungrouped alert is matched by its
            // own id.
            val live = state.value.alerts.filter { it.venueId == engaged.venueId && it.date == engaged.date && (if (engaged.group != null) it.group == engaged.group else it.id == engaged.id) }
            Basket.Drop.of(live, venue.name)?.let(::toggleDrop)
            return false
        }
        basket.update { it.toggleWait(venue, date, minute, minute + stepMinutes) }
        val bookable = basket.value.waitAt(venue.id, date, minute) != null
        // A wait that was cut to the venue's longest booking tells the caller the cap.
        if (bookable) basket.value.cutAtMax(venue.id, date, minute)?.let(onCap)
        return bookable
    }

    fun removeAlert(id: String) = viewModelScope.launch {
        runCatching { user.deleteAlert(id) }
            .onFailure { Log.w(TAG, "alert remove failed", it) }
    }

    /** Saves the basket's waits with the venues' rules, and clears them from the basket. */
    fun saveWaits() {
        val waits = basket.value.waitBlocks()
        if (waits.isEmpty()) return
        // Cleared at once, before the save finishes.
        basket.update { it.withoutWaits() }
        // Read now, so the save uses the rules as they stand at the tap.
        val rules = ownRules.value
        viewModelScope.launch {
            runCatching { user.saveWaits(waits, rules) }
                .onFailure { Log.w(TAG, "waits failed", it) }
        }
    }

    fun remove(block: Basket.WaitBlock) = basket.update { it.remove(block) }
    fun repeat(block: Basket.WaitBlock, repeat: Basket.Repeat) = basket.update { it.repeat(block, repeat) }
    fun remove(block: Basket.Block) = basket.update { it.remove(block) }

    /** Takes a drop out of the basket. */
    fun remove(drop: Basket.Drop) = basket.update { it.remove(drop) }

    /** Marks a drop, or unmarks it if it is already marked. */
    fun toggleDrop(drop: Basket.Drop) = basket.update { it.toggle(drop) }

    /** Marks a drop WITHOUT toggling: unlike [toggleDrop], an already-dropped item stays dropped. */
    fun markDrop(drop: Basket.Drop) = basket.update { b -> if (b.isDropped(drop.kind, drop.id)) b else b.toggle(drop) }

    /** Undo a single dropped item. */
    fun keep(kind: Basket.Drop.Kind, id: String) = basket.update { b ->
        b.copy(drops = b.drops.filterNot { it.kind == kind && it.id == id })
    }

    /** Opens the app's home page, the address its requests name, for feedback. */
    fun openFeedback(context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(FEEDBACK_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Syncs the account's bookings when a sync is due. */
    fun syncOnOpen() {
        if (syncer.due(System.currentTimeMillis())) syncBookings()
    }

    /**
     * Pulls the account's bookings: for [venueId] alone, or for every venue when null.
     * Ignored while a sync is already running.
     */
    fun syncBookings(venueId: String? = null) {
        // The lock is checked before launching, so a tap during a pass is dropped, not queued.
        // afterBooking and afterCancel wait on the lock instead.
        if (syncing.isLocked) return
        viewModelScope.launch { syncing.withLock { runSync(venueId?.let { setOf(it) }) } }
    }

    /**
     * Waits for the user's venues and the directory, then syncs the venues' bookings. Returns the
     * ids of the venues synced that did not need a login.
     */
    private suspend fun runSync(only: Set<String>?): Set<String> {
        _sync.update { it.copy(running = true) }
        val result = runCatching {
            // A timeout or an empty load gives a null result, so the run ends with syncing cleared
            // and the method returns no venues.
            val preference = withTimeoutOrNull(LOAD_WAIT_MS) { saved.filterNotNull().first() } ?: return@runCatching null
            val all = withTimeoutOrNull(LOAD_WAIT_MS) {
                directory.first { it.isNotEmpty() }
            } ?: return@runCatching null
            val now = LondonNow.now()
            val wanted = preference + (only ?: emptySet<String>())
            val chosen = syncer.venues(wanted, all, syncer.stored(), now.date)
            val checked = if (only == null) chosen else chosen.filter { it.id in only }
            // Only a full pass counts as the sync being done.
            if (only == null) syncer.mark(System.currentTimeMillis())
            // The second value is the venues that need a login.
            checked to syncer.sync(checked, now.date, now.minute)
        }.onFailure { Log.w(TAG, "sync failed", it) }
            .getOrNull()
        _sync.update { s ->
            result?.let { (owned, denied) ->
                // This run is the whole truth for the venues it checked and for no others.
                val asked = owned.map { it.id }.toSet()
                // Venues this run did not check keep their earlier login flags; the ones it did
                // check are replaced by this run's denied list.
                s.copy(running = false, needsLogin = s.needsLogin.filterNot { it.id in asked } + denied)
            } ?: s.copy(running = false)
        }
        if (result == null) return emptySet()
        val (owned, denied) = result
        // The synced venues minus those that need a login. afterCancel uses this set to tell a
        // venue it couldn't check from one it did.
        return owned.map { it.id }.toSet() - denied.map { it.id }.toSet()
    }

    /**
     * Records a booking confirmed at [url], once per confirmation guid: takes it out of the
     * basket and saves it. Returns the message to show, or null when it was already announced
     * or its venue is unknown.
     */
    fun confirmed(url: String, c: ConfirmedBooking): String? {
        // A confirmation page can be reported more than once; the guid keeps the message and save
        // to one.
        if (c.guid in announced) return null

        // The first path segment is taken as the venue slug. Basket items are checked before the
        // directory, and matching ignores case.
        val slug = Uri.parse(url).pathSegments.firstOrNull() ?: return null
        val venueId = basket.value.items.firstOrNull { it.slug.equals(slug, true) }?.venueId
            ?: state.value.directory.find { it.slug.equals(slug, true) }?.id
            ?: return null

        announced += c.guid
        val booking = BookingSync.fromConfirmation(venueId, c)
        basket.update { BookingSync.basketAfter(it, listOf(booking)) }
        viewModelScope.launch { syncer.save(booking) }
        return "${booking.courtName} booked" + (booking.gatePin?.let { " · PIN $it" } ?: "")
    }

    /**
     * After a booking attempt: saves what the venues' public days show as booked from the basket,
     * syncs those venues, refetches their days, and announces each new booking the basket held.
     */
    fun afterBooking(say: (String) -> Unit) {
        val b = basket.value
        val venues = b.items.distinctBy { it.venueId }
        if (venues.isEmpty()) return

        say("Checking ${venues.joinToString(", ") { it.venueName }}…")
        viewModelScope.launch {
            syncing.withLock {
                // An unreadable store counts as nothing already saved, so every session found is
                // saved.
                val already = runCatching { syncer.stored() }.getOrDefault(emptyList()).map { it.id }.toSet()
                for ((pair, items) in b.items.groupBy { it.slug to it.date }) {
                    // A day whose public sessions can't be read is skipped and left to runSync.
                    val sessions = syncer.bookedSessions(pair.first, pair.second) ?: continue
                    for (sync in BookingSync.fromPublicDay(b, items.first().venueId, sessions)) {
                        if (sync.id !in already) syncer.save(sync)
                    }
                }
                runSync(venues.map { it.venueId }.toSet())
            }

            // Refetched after the lock is released, so the grid shows the venue's new state.
            fetchNow(b.items.groupBy({ it.venueId }, { it.date }))

            val ours = runCatching { syncer.stored() }.getOrDefault(emptyList())
                .filter { it.status == BookingStatus.CONFIRMED && BookingSync.basketHours(b, it).isNotEmpty() }
            basket.update { BookingSync.basketAfter(it, ours) }
            // add returns false for ids already announced, so each booking is said once per
            // session.
            ours.filter { announced.add(it.id) }.forEach { say("${it.courtName} booked") }
        }
    }

    /**
     * Carries out the drops marked in the basket: dropped alerts are deleted at once, and the
     * confirmed bookings are handed to [open] as the pages to cancel them on.
     */
    fun confirmDrops(open: (List<BookingPage>) -> Unit) {
        val s = state.value
        val drops = basket.value.drops

        for (a in drops.filter { it.kind == Basket.Drop.Kind.ALERT }) {
            // A drop's id is either a group or an alert's own id, so both are matched.
            s.alerts.filter { it.venueId == a.venueId && it.date == a.date && (it.group == a.id || it.id == a.id) }.forEach { removeAlert(it.id) }
            remove(a)
        }

        // A dropped booking that is no longer confirmed has nothing left to cancel.
        val bookings = drops.filter { it.kind == Basket.Drop.Kind.BOOKING }
            .mapNotNull { d ->
                val booking = s.bookings.find { it.id == d.id && it.status == BookingStatus.CONFIRMED }
                // This drop is removed from the basket here, since there is nothing left to
                // cancel.
                if (booking == null) remove(d)
                booking?.let { d to it }
            }
        // Open is still called with an empty list so the caller can close out the flow.
        if (bookings.isEmpty()) { cancels = emptyList(); open(emptyList<BookingPage>()); return }

        viewModelScope.launch {
            // Set inside the launch because the guid lookup suspends. afterCancel before then
            // finds the previous list. Each page opens at its own booking's venue.
            confirmDrops(bookings, this@CourtsViewModel, open, s)
        }
    }

    /**
     * After the cancel pages close: checks each cancelled booking against its venue's public day,
     * syncs those venues, and tells the user which bookings went and which are still there.
     */
    fun afterCancel(say: (String) -> Unit) {
        // This is taken and cleared before the launch, so a second call while this one runs finds
        // nothing to check.
        val target = cancels
        cancels = emptyList()
        if (target.isEmpty()) return
        viewModelScope.launch {
            // Bookings the venue's public day still lists after the cancel.
            val stillListed = LinkedHashSet<String>()
            // This holds the same lock as syncBookings and afterBooking, so a sync the user starts
            // meanwhile is skipped, not run alongside.
            val synced = syncing.withLock {
                val places = target.groupBy { it.drop.venueId to it.booking.date }
                for ((_, group) in places) {
                    val slug = state.value.directory.find { it.id == group.first().booking.venueId }?.slug ?: continue
                    val date = group.first().booking.date
                    val sessions = syncer.bookedSessions(slug, date) ?: continue
                    for (t in group) {
                        val guid = t.guid ?: continue
                        // The public day is matched by confirmation guid, so the booking is
                        // compared under its guid instead of its own id. A cancel with no guid is
                        // skipped here and left to the sync.
                        if (BookingSync.goneFromPublicDay(t.booking.copy(id = guid), sessions)) {
                            syncer.save(t.booking.copy(status = BookingStatus.CANCELLED))
                        } else {
                            stillListed += t.booking.id
                        }
                    }
                }
                runSync(target.map { it.drop.venueId }.toSet())
            }
            fetchNow(target.groupBy({ it.booking.venueId }, { it.booking.date }))

            // Null here means the store could not be read, so nothing is counted as cancelled.
            val after = runCatching { syncer.stored() }.getOrNull()
            for (t in target) {
                val current = after?.find { it.id == t.booking.id }
                if (after != null && (current == null || current.status == BookingStatus.CANCELLED)) {
                    remove(t.drop); say("${t.booking.courtName} cancelled")
                    continue
                }
                // Reached only when the stored list still holds the booking as not cancelled, or
                // could not be read. If the public day never listed it as still there and its
                // venue was not synced, nothing confirms it.
                if (t.booking.id !in stillListed && t.drop.venueId !in synced) {
                    say("Couldn't check ${t.drop.venueName}; it'll update next sync")
                } else {
                    say("${t.booking.courtName} is still booked at ${t.drop.venueName}")
                }
            }
        }
    }

    override fun onCleared() {
        // The syncer is owned by this view model, created in factory.
        syncer.close()
    }

    fun addVenue(venueId: String) = viewModelScope.launch {
        runCatching { user.addHomeVenue(venueId) }.onFailure { Log.w(TAG, "add venue failed", it) }
    }

    fun removeVenue(venueId: String) = viewModelScope.launch {
        // A removed venue must not stay selected.
        if (selection.value == venueId) selection.value = null
        runCatching { user.removeHomeVenue(venueId) }.onFailure { Log.w(TAG, "remove venue failed", it) }
    }

    companion object {
        private const val TAG = "CourtsViewModel"
        /**
         * Five-second ticks keep the minute shown at most one tick behind.
         */
        private const val TICK_MS = 5_000L

        /** How long a sync waits for the user's venues and the directory to load. */
        private const val LOAD_WAIT_MS = 15_000L

        /** The selection that shows every home venue. */
        private const val ALL = "*"

        /** Where feedback goes: the home page named in the availability requests' user agent. */
        private const val FEEDBACK_URL = "https://homepage.example"

        fun factory(uid: String): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val app: Application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
                CourtsViewModel(
                    uid,
                    BasketStore(app, uid),
                    BookingsSyncer(app, uid, UserRepository(uid)),
                    VenueDirectory.get(app),
                )
            }
        }
    }
}
