// Stand-in for Firebase Authentication's user (firebase-auth is not served): a user of the
// sign-in service in FirebaseAuth.kt, with the members the app calls.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** One provider's view of a user; [providerId] is e.g. "google.com" or "apple.com". */
class UserInfo internal constructor(val providerId: String)

/** A user of the sign-in service. */
class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val email: String?,
    val displayName: String?,
    providerId: String,
) {
    /** The providers this user signs in with. */
    val providerData: List<UserInfo> = listOf(UserInfo(providerId))

    /** Proves again that the credential's person is this user. */
    fun reauthenticate(credential: AuthCredential): Task<Void> =
        if (auth.userFor(credential) === this) Tasks.forResult(null)
        else Tasks.forException(IllegalStateException("The supplied credentials do not correspond to the previously signed in user."))

    /** Runs [provider]'s flow again; it must come back as this same user. */
    fun startActivityForReauthenticateWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> {
        val result = auth.providerFlow(provider)
        return if (result.user === this) Tasks.forResult(result)
        else Tasks.forException(IllegalStateException("The supplied credentials do not correspond to the previously signed in user."))
    }

    /** Deletes this user from the service, signing it out. */
    fun delete(): Task<Void> {
        auth.remove(this)
        return Tasks.forResult(null)
    }
}
