package app.dorvoro.domain

/**
 * One bookable hire window.
 */
data class Slot(
    val courtId: String,
    /** Minutes from midnight. */
    val start: Int,
    /** Minutes from midnight. */
    val end: Int,
    /** Integer pence. */
    val costPence: Int? = null,
    val sessionId: String? = null,
    val subCategory: Int = 0,
)
