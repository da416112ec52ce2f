// Stand-in for Firebase Authentication's credentials, providers and results (firebase-auth is not
// served): the values passed to and from the sign-in service in FirebaseAuth.kt. Only the members
// the app calls.
package com.google.firebase.auth

/** What a sign-in is made with: a provider and, for Google, the ID token naming the person. */
open class AuthCredential internal constructor(val provider: String, internal val idToken: String?)

/** A credential from a provider flow, carrying the provider's access token. */
class OAuthCredential internal constructor(provider: String, val accessToken: String?) : AuthCredential(provider, null)

/** A finished sign-in: the user, and the provider flow's credential when there was one. */
class AuthResult internal constructor(val user: FirebaseUser?, val credential: AuthCredential?)

object GoogleAuthProvider {
    /** A credential for the person a Google ID token names. */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken)
}

/** A provider signed in through its own flow (e.g. "apple.com"). */
class OAuthProvider private constructor(val providerId: String, internal val scopes: List<String>) {

    class Builder internal constructor(private val providerId: String) {
        private var scopes = emptyList<String>()

        fun setScopes(scopes: List<String>): Builder = apply { this.scopes = scopes }

        fun build() = OAuthProvider(providerId, scopes)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String) = Builder(providerId)
    }
}
