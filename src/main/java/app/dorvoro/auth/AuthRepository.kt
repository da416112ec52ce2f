package app.dorvoro.auth

import com.google.firebase.auth.FirebaseUser

/** Maps a Firebase user to the UI [Account] shape. */
internal fun FirebaseUser.toAccount() = Account(
    uid = uid,
    email = email,
    displayName = displayName,
    provider = providerData.firstOrNull { it.providerId != "firebase" }?.providerId,
)

/** True when a provider error is just the user backing out, not a failure. */
internal fun Throwable.isUserCancellation(): Boolean {
    // Providers only signal cancellation through message text, so matching is by substring; a null
    // message counts as not cancelled.
    val m = (message ?: "").lowercase()
    return "canceled" in m || "cancelled" in m || "closed by user" in m
}
