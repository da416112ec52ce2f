package app.dorvoro.auth

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import app.dorvoro.R
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthCredential
import com.google.firebase.auth.OAuthProvider
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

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

/**
 * Firebase Auth + Credential Manager, behind app-level types. Google and Apple sign-in only.
 */
class AuthRepository(private val context: Context) {

    private val auth = FirebaseAuth.getInstance()
    private val credentialManager = CredentialManager.create(context)

    /** The current account, or null when signed out. */
    fun getAccount(): Account? = auth.currentUser?.toAccount()

    /** Account changes: initial state, then sign-in / sign-out. */
    fun accountUpdates(): Flow<Account?> = callbackFlow {
        // Firebase calls the listener once on registration with the current state, so collectors
        // get the initial account before any later sign-in or sign-out.
        val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser?.toAccount()) }
        auth.addAuthStateListener(listener)
        // Keeps the flow open until the collector cancels, and only then removes the listener, so
        // nothing keeps reporting to a closed channel.
        awaitClose { auth.removeAuthStateListener(listener) }
    }

    /** "Continue with Google" — an ID token via Credential Manager, then a Firebase credential. */
    suspend fun signInWithGoogle(activity: Activity): SignInResult {
        val idToken = try {
            googleIdToken(activity)
        } catch (e: GetCredentialCancellationException) {
            return SignInResult.Cancelled
        } catch (e: GetCredentialException) {
            return SignInResult.Failed(e.message ?: "Google sign-in is not available on this device.")
        }
        return runCatching {
            val credential = GoogleAuthProvider.getCredential(idToken, null)
            auth.signInWithCredential(credential).await()
        }.fold(
            onSuccess = { SignInResult.Success(it.user!!.toAccount()) },
            onFailure = { SignInResult.Failed(it.message ?: "Could not sign in with Google.") },
        )
    }

    /**
     * Gets a Google ID token through the full Sign in with Google account picker.
     * Throws on cancel/failure.
     */
    private suspend fun googleIdToken(activity: Activity): String {
        val serverClientId = context.getString(R.string.google_web_client_id)

        // Always mint the token with the full, explicit picker so any Google account can be chosen.
        val option = GetSignInWithGoogleOption.Builder(serverClientId).build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option).build()
        val result = credentialManager.getCredential(activity, request)
        return GoogleIdTokenCredential.createFrom(result.credential.data).idToken
    }

    /**
     * "Continue with Apple" — Firebase's OAuth provider flow for apple.com.
     */
    suspend fun signInWithApple(activity: Activity): SignInResult {
        val provider = OAuthProvider.newBuilder("apple.com")
            .setScopes(listOf("email", "name"))
            .build()
        // Resume a pending sign-in if there is one; otherwise start the flow.
        val pending = auth.pendingAuthResult
        // A pending result means a provider flow is already under way, so it is awaited instead of
        // opening a second one.
        if (pending != null) {
            return runCatching { pending.await() }.fold(
                onSuccess = { SignInResult.Success(it.user!!.toAccount()) },
                onFailure = { SignInResult.Failed(it.message ?: "Could not sign in with Apple.") },
            )
        }
        // Only this fresh-flow branch maps a user cancellation to Cancelled; a failed pending
        // result is always reported as Failed.
        return runCatching { auth.startActivityForSignInWithProvider(activity, provider).await() }.fold(
            onSuccess = { SignInResult.Success(it.user!!.toAccount()) },
            onFailure = {
                if (it.isUserCancellation()) SignInResult.Cancelled
                else SignInResult.Failed(it.message ?: "Could not sign in with Apple.")
            },
        )
    }

    /** Signs out of this device. */
    fun signOut() = auth.signOut()

    // ---- Identity confirmation ----

    /** Result of re-proving identity. */
    sealed interface Confirmation {
        /** @param appleToken the Apple access token; null for Google. */
        data class Confirmed(val appleToken: String?) : Confirmation
        data object Cancelled : Confirmation
        data class Failed(val message: String) : Confirmation
    }

    /**
     * Re-authenticates the signed-in user with the provider they signed in with: Apple through the
     * provider flow (returning its access token), Google with a fresh ID token.
     */
    suspend fun confirmIdentity(activity: Activity): Confirmation {
        // A null user short-circuits here, before any picker is shown.
        val user = auth.currentUser ?: return Confirmation.Failed("You're not signed in.")
        // The first linked provider other than Firebase itself decides the path.
        val providerId = user.providerData.firstOrNull { it.providerId != "firebase" }?.providerId
        // Any provider other than apple.com, including none at all, falls through to the Google
        // path.
        if (providerId == "apple.com") {
            return try {
                val apple = OAuthProvider.newBuilder("apple.com").build()
                val result = user.startActivityForReauthenticateWithProvider(activity, apple).await()
                // The token is null when the returned credential is not an OAuthCredential, so
                // Confirmed can carry null even on the Apple path.
                Confirmation.Confirmed((result.credential as? OAuthCredential)?.accessToken)
            } catch (t: Throwable) {
                if (t.isUserCancellation()) Confirmation.Cancelled
                else Confirmation.Failed(t.message ?: "Could not confirm it's you.")
            }
        }
        val idToken = try {
            googleIdToken(activity)
        } catch (e: GetCredentialCancellationException) {
            return Confirmation.Cancelled
        } catch (e: GetCredentialException) {
            return Confirmation.Failed(e.message ?: "Google sign-in is not available on this device.")
        }
        return try {
            // Any failure here, not just an account mismatch, produces the same prompt to pick the
            // original Google account.
            user.reauthenticate(GoogleAuthProvider.getCredential(idToken, null)).await()
            Confirmation.Confirmed(null)
        } catch (t: Throwable) {
            Confirmation.Failed("Pick the Google account you signed in with.")
        }
    }

    /**
     * Revokes the Apple token (best-effort — never blocks deletion), then deletes the Firebase Auth
     * user.
     */
    suspend fun deleteAccount(appleToken: String?): DeleteResult {
        val user = auth.currentUser ?: return DeleteResult.NotSignedIn
        // Only an Apple sign-in yields a token, so Google accounts skip revocation entirely.
        if (appleToken != null) {
            try {
                // A failed revocation is only logged, so deletion below still runs whatever
                // happens here.
                auth.revokeAccessToken(appleToken).await()
            } catch (t: Throwable) {
                Log.w(TAG, "Apple token not revoked", t)
            }
        }
        return try {
            // On failure the Apple token may already be revoked while the Firebase user still
            // exists.
            user.delete().await()
            DeleteResult.Deleted
        } catch (t: Throwable) {
            DeleteResult.Failed(t.message ?: "Could not delete the account.")
        }
    }

    sealed interface DeleteResult {
        data object Deleted : DeleteResult
        data object NotSignedIn : DeleteResult
        data class Failed(val message: String) : DeleteResult
    }

    private companion object {
        const val TAG = "AuthRepository"
    }
}
