// Stand-in for Firebase Authentication (firebase-auth is not served): a small in-process sign-in
// service. Signing in turns a credential (a Google ID token) or a provider flow (Apple) into a
// user, keeps that user as the current one and tells the auth-state listeners. Only the members
// the app calls.
package com.google.firebase.auth

import android.app.Activity
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.UUID

/** The sign-in service: its users, the signed-in one, and who is listening. */
class FirebaseAuth private constructor() {

    /** Told of every sign-in and sign-out, and once with the current state when added. */
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /** Users by provider and the provider's own id for the person. */
    private val users = mutableMapOf<String, FirebaseUser>()

    /** This device's identity at each provider-flow provider (one Apple ID per phone). */
    private val deviceIds = mutableMapOf<String, String>()

    /** Access tokens handed out by provider flows and not yet revoked. */
    private val tokens = mutableSetOf<String>()

    private val listeners = mutableListOf<AuthStateListener>()

    /** The signed-in user, or null. */
    @get:Synchronized
    var currentUser: FirebaseUser? = null
        private set

    /** The provider flow here finishes inside its call, so no result is ever left pending. */
    val pendingAuthResult: Task<AuthResult>? get() = null

    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners += listener }
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners -= listener }
    }

    /** Signs in the person the credential names, making their user on first sign-in. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = userFor(credential)
            ?: return Tasks.forException(IllegalArgumentException("The supplied auth credential is malformed or has expired."))
        signIn(user)
        return Tasks.forResult(AuthResult(user, null))
    }

    /** Runs [provider]'s sign-in for this device's identity there and signs that user in. */
    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> {
        val result = providerFlow(provider)
        signIn(result.user!!)
        return Tasks.forResult(result)
    }

    /** Revokes an access token a provider flow handed out. */
    fun revokeAccessToken(accessToken: String): Task<Void> {
        val known = synchronized(this) { tokens.remove(accessToken) }
        return if (known) Tasks.forResult(null)
        else Tasks.forException(IllegalArgumentException("The access token is invalid or already revoked."))
    }

    fun signOut() {
        synchronized(this) { currentUser = null }
        notifyListeners()
    }

    /** The user [credential] names: a Google ID token's subject, email and name. */
    internal fun userFor(credential: AuthCredential): FirebaseUser? {
        val claims = credential.idToken?.let(::claims) ?: return null
        val subject = claims.optString("sub").ifEmpty { return null }
        return user(
            credential.provider, subject,
            claims.optString("email").ifEmpty { null }, claims.optString("name").ifEmpty { null },
        )
    }

    /** One pass of a provider's flow: this device's identity there, and a fresh access token. */
    internal fun providerFlow(provider: OAuthProvider): AuthResult {
        val token = UUID.randomUUID().toString()
        val user = synchronized(this) {
            tokens += token
            user(provider.providerId, deviceIds.getOrPut(provider.providerId) { UUID.randomUUID().toString() }, null, null)
        }
        return AuthResult(user, OAuthCredential(provider.providerId, token))
    }

    /** Forgets [user]: gone from the service, and signed out if it was the current one. */
    internal fun remove(user: FirebaseUser) {
        val wasCurrent = synchronized(this) {
            users.values.remove(user)
            (currentUser === user).also { if (it) currentUser = null }
        }
        if (wasCurrent) notifyListeners()
    }

    @Synchronized
    private fun user(provider: String, subject: String, email: String?, name: String?): FirebaseUser =
        users.getOrPut("$provider:$subject") {
            FirebaseUser(this, UUID.randomUUID().toString().replace("-", "").take(28), email, name, provider)
        }

    private fun signIn(user: FirebaseUser) {
        synchronized(this) { currentUser = user }
        notifyListeners()
    }

    private fun notifyListeners() {
        synchronized(this) { listeners.toList() }.forEach { it.onAuthStateChanged(this) }
    }

    /** The claims of a JWT (header.payload.signature); null when it is none. */
    private fun claims(jwt: String): JSONObject? = runCatching {
        JSONObject(String(Base64.decode(jwt.split('.')[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
    }.getOrNull()

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}
