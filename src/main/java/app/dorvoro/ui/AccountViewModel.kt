package app.dorvoro.ui

import android.app.Activity
import android.app.Application
import android.webkit.CookieManager
import android.webkit.WebStorage

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras

import app.dorvoro.auth.Account
import app.dorvoro.auth.AuthRepository
import app.dorvoro.auth.SignInResult
import app.dorvoro.calendar.CalendarSync
import app.dorvoro.data.BasketStore
import app.dorvoro.data.BookingsSyncer
import app.dorvoro.data.UserRepository
import app.dorvoro.data.VenueRulesStore
import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingStatus
import app.dorvoro.push.Push
import app.dorvoro.push.Reminders

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update

class AccountViewModel(app: Application) : AndroidViewModel(app) {
    private val auth = AuthRepository(app)
    private val _state = MutableStateFlow(AccountUiState())
    val state: StateFlow<AccountUiState> = _state.asStateFlow()

    // The bookings watch scopes to the current account; re-created whenever the account changes.
    private var bookingsJob: Job? = null

    // ViewModels obtained from this owner are cleared whenever the account changes, so per-user
    // ViewModels start fresh for each account.
    val session: ViewModelStoreOwner = Session(app)

    // The uid the session store above belongs to. It is compared by uid, so a re-emitted Account
    // for the same user keeps the store.
    private var sessionUid: String? = null

    init {
        viewModelScope.launch {
            auth.accountUpdates().collect { account ->
                if (account?.uid != sessionUid) {
                    // Drop the previous account's cached ViewModels whenever the account changes,
                    // including back to signed-out, so a per-user flow restarts from clean state.
                    session.viewModelStore.clear()
                    sessionUid = account?.uid
                }
                // Bookings are emptied on every emission, even for the same uid, so a list from a
                // previous account can never show under a new one; the watch started next refills
                // it.
                _state.update { it.copy(loading = false, account = account, bookings = emptyList()) }
                watchBookings(account)
            }
        }
    }

    // Follows the account's bookings and alert switches; nothing to watch when signed out.
    private fun watchBookings(account: Account?) {
        // Cancelling the old job also cancels its child alert-switch collector, so no stale
        // account can write notifications or bookings into the state.
        bookingsJob?.cancel()
        _state.update { it.copy(notify = emptyMap()) }
        if (account == null) return
        bookingsJob = viewModelScope.launch {
            // Alert switches are collected separately; an error there is ignored so it cannot
            // stop the bookings.
            launch {
                // This is a child of bookingsJob, so it is cancelled with it. A failure here is
                // caught and never reaches the bookings collector below.
                UserRepository(account.uid).notifySwitches()
                    .catch { /* keep whatever alerts we already had */ }
                    .collect { map -> _state.update { it.copy(notify = map) } }
            }
            // There is no catch here, so an error in this flow ends the bookings job, and the
            // alert switches child is cancelled with it.
            UserRepository(account.uid).bookings().collect { list ->
                _state.update {
                    // Sorted by date, then by start within a day. The sample booking's 1080 to
                    // 1140 reads as minutes from midnight, which would be 18:00 to 19:00.
                    it.copy(bookings = list.sortedWith(compareBy({ b -> b.date }, { b -> b.start })))
                }
            }
        }
    }

    // Flip one alert on or off.
    fun setNotify(kind: Push.Kind, on: Boolean) {
        val uid = _state.value.account?.uid ?: return
        viewModelScope.launch {
            runCatching { UserRepository(uid).setNotify(kind.id, on) }
                .onFailure { e -> _state.update { it.copy(message = e.message ?: "Could not save that.") } }
        }
    }

    /**
     * Both providers share signIn, so busy and message are handled the same way. A successful
     * sign-in only clears busy; the account itself arrives through accountUpdates.
     */
    fun signInWithGoogle(activity: Activity) = signIn { auth.signInWithGoogle(activity) }
    fun signInWithApple(activity: Activity) = signIn { auth.signInWithApple(activity) }

    private fun signIn(attempt: suspend () -> SignInResult) {
        _state.update { it.copy(busy = true, message = null) }
        viewModelScope.launch {
            when (val result = attempt()) {
                is SignInResult.Success -> _state.update { it.copy(busy = false) }
                SignInResult.Cancelled -> _state.update { it.copy(busy = false) }
                is SignInResult.Failed -> _state.update { it.copy(busy = false, message = result.message) }
            }
        }
    }

    fun signOut() {
        // Unregister this device's push token before signing out.
        val uid = _state.value.account?.uid
        viewModelScope.launch {
            // Unregistering needs the signed-in user, so it runs before auth.signOut. The uid is
            // read before launch because account is reset once sign-out is emitted.
            uid?.let { Push.unregister(it) }
            auth.signOut()
        }
    }

    /**
     * Writes a sample booking with a made-up court and reference code to the account.
     */
    fun addSampleBooking() {
        val uid = _state.value.account?.uid ?: return
        // This reuses the sign-in busy flag while the write runs. It is cleared below
        // whether the save succeeded or failed.
        _state.update { it.copy(busy = true, message = null) }
        viewModelScope.launch {
            runCatching {
                UserRepository(uid).saveBooking(
                    Booking(
                        id = UUID.randomUUID().toString(),
                        venueId = "sample-venue", date = "2026-10-01", start = 1080, end = 1140,
                        courtName = "Court 1", reference = "SAMPLE-${(1000..9999).random()}",
                        gatePin = "%04d".format((0..9999).random()),
                        status = BookingStatus.CONFIRMED
                    )
                )
            }
                .onFailure { e -> _state.update { it.copy(message = e.message ?: "Could not save the booking.") } }
            _state.update { it.copy(busy = false) }
        }
    }

    fun deleteBooking(id: String) {
        val uid = _state.value.account?.uid ?: return
        viewModelScope.launch {
            runCatching { UserRepository(uid).deleteBooking(id) }
                .onFailure { e -> _state.update { it.copy(message = e.message ?: "Could not delete.") } }
        }
    }

    /**
     * Permanently delete the account: confirm the user's identity, wipe the user's data, forget
     * this device, then delete the auth account.
     */
    fun deleteAccount(activity: Activity) {
        val uid = _state.value.account?.uid ?: return
        // busy stays true through the whole flow. Every exit path below sets it back to
        // false.
        _state.update { it.copy(busy = true, message = null) }
        viewModelScope.launch {
            // Confirm identity before any data is touched; the Apple token is passed on when the
            // auth account is deleted.
            val appleToken = when (val confirm = auth.confirmIdentity(activity)) {
                is AuthRepository.Confirmation.Confirmed -> confirm.appleToken
                AuthRepository.Confirmation.Cancelled -> {
                    _state.update { it.copy(busy = false) }
                    return@launch
                }
                is AuthRepository.Confirmation.Failed -> {
                    // Nothing has been deleted yet, so this is safe to retry.
                    _state.update {
                        it.copy(busy = false, message = "Account not deleted. ${confirm.message}")
                    }
                    return@launch
                }
            }
            // Data first; if this fails the account is left as it is.
            runCatching { UserRepository(uid).deleteEverything() }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            busy = false,
                            message = "Could not delete your data, so the account is untouched. " + (e.message ?: "")
                        )
                    }
                    // This returns from the launch block, not only from the lambda, so the push
                    // token, the local data and the auth account are all left in place.
                    return@launch
                }
            // Then forget this device's push token and local data.
            Push.forgetDevice()
            // Runs only after the remote data wipe succeeded and before the auth account is
            // deleted, while the uid is still known, so the local stores keyed by this uid can
            // still be found and cleared.
            forgetThisPhone(uid)

            // Finally delete the auth account, passing the Apple token.
            when (val result = auth.deleteAccount(appleToken)) {
                AuthRepository.DeleteResult.Deleted -> _state.update {
                    it.copy(busy = false, message = "Account and data deleted.")
                }
                // NotSignedIn shows no message. The data and local state are already gone by this
                // point.
                AuthRepository.DeleteResult.NotSignedIn -> _state.update { it.copy(busy = false) }
                is AuthRepository.DeleteResult.Failed -> _state.update {
                    it.copy(busy = false, message = result.message)
                }
            }
        }
    }

    /**
     * Drop what this device holds for the account: the basket, the synced booking list, the cached
     * venue rules, the reminders, the calendar entries, and the WebView cookies and storage.
     * Called before the auth account is deleted.
     */
    private suspend fun forgetThisPhone(uid: String) {
        val app = getApplication<Application>()
        BasketStore(app, uid).clear()
        BookingsSyncer.forget(app, uid)
        VenueRulesStore.get(app).clear()
        Reminders.forget(app)
        // Calendar removal is moved onto the IO dispatcher. The other stores are cleared on the
        // calling dispatcher.
        withContext(Dispatchers.IO) { CalendarSync.forget(app) }
        val cookies = CookieManager.getInstance()
        // A null callback means the result is not awaited. flush then writes the cookie store to
        // disk so the removal persists.
        cookies.removeAllCookies(null)
        cookies.flush()
        WebStorage.getInstance().deleteAllData()
    }

    fun dismissMessage() = _state.update { it.copy(message = null) }

    /**
     * Per-user ViewModels are cleared together with this one, because nothing else owns their
     * store.
     */
    override fun onCleared() { session.viewModelStore.clear() }

    // A ViewModelStoreOwner for the current account, cleared whenever the account changes.
    // Supplying the Application in the creation extras keeps AndroidViewModel constructors working.
    private class Session(app: Application) : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
        override val viewModelStore = ViewModelStore()
        /**
         * getInstance(app) lets AndroidViewModel subclasses be built with the Application. The
         * creation extras below supply the same Application through APPLICATION_KEY.
         */
        override val defaultViewModelProviderFactory: ViewModelProvider.Factory =
            ViewModelProvider.AndroidViewModelFactory.getInstance(app)
        override val defaultViewModelCreationExtras: CreationExtras =
            MutableCreationExtras().apply { set(ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY, app) }
    }
}
