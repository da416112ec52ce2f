package app.dorvoro.ui

import app.dorvoro.auth.Account
import app.dorvoro.domain.Booking

/** What the Account screen shows. */
data class AccountUiState(
    val loading: Boolean = true,
    val signingIn: Boolean = false,
    val account: Account? = null,
    val bookings: List<Booking> = emptyList(),
    // notification switches by kind
    val notifications: Map<String, Boolean> = emptyMap(),
    val message: String? = null,
) {
    /** The screens' names for [signingIn] and [notifications]. */
    val busy get() = signingIn
    val notify get() = notifications
}
