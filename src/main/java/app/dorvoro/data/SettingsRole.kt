package app.dorvoro.data

/**
 * A role with null or negative days is ignored when deriving venue rules.
 */
data class SettingsRole(
    val name: String,

    /** How many days ahead this role may book. */
    val days: Int?,

    /**
     * Session min/max in booking *intervals*; scaled by
     * [SettingsAnswer.interval] into the typed slots of [VenueRules].
     */
    val min: Int?,
    val max: Int?,

    val canBook: Boolean,
)
