package app.dorvoro.domain

/**
 * A court at a venue.
 *
 * [groupId] links a court to its booking group; courts without a group leave it null.
 */
data class Court(
    val id: String,
    val name: String,
    val indoor: Boolean? = null,
    val floodlit: Boolean? = null,
    val surface: String? = null,
    val groupId: String? = null,
)
