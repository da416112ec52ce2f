package app.dorvoro.auth

/** Result of a sign-in attempt. */
sealed interface SignInResult {
    /**
     * Cancelled is kept apart from Failed so backing out shows no error.
     */
    data class Success(val account: Account) : SignInResult
    data class Failed(val message: String) : SignInResult
    data object Cancelled : SignInResult // user backed out
}
