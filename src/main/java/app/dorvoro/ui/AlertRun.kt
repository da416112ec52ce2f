package app.dorvoro.ui

/** A time span at one venue on one date, with the ids it covers. */
internal data class AlertRun(
    val venueId: String,
    val date: String,
    val from: Int,
    val to: Int,
    val ids: List<String>,
    val group: String?,
)
