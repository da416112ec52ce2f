package app.dorvoro.auth

/** A signed-in account, reduced to what the UI needs. */
data class Account(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val provider: String?,
)
