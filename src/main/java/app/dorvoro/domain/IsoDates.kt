package app.dorvoro.domain

/**
 * ISO-8601 date arithmetic and formatting.
 *
 * Every conversion here derives from the string, never from the device clock.
 */
object IsoDates {
    val WEEKDAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    /** Pure calendar arithmetic, unaffected by DST. */
    fun addDays(iso: String, days: Int): String = fromEpochDay(toEpochDay(iso) + days)

    fun daysBetween(from: String, to: String): Int = (toEpochDay(to) - toEpochDay(from)).toInt()

    /** ISO weekday 1..7 (Mon=1). */
    fun weekday(iso: String): Int = (((toEpochDay(iso) + 3) % 7 + 7) % 7 + 1).toInt()

    fun dayOfMonth(iso: String): Int = parse(iso).third

    fun weekdayShort(iso: String): String = WEEKDAYS[weekday(iso) - 1]

    fun label(iso: String): String {
        val (_, month, day) = parse(iso)
        return "${weekdayShort(iso)} $day ${MONTHS[month - 1]}"
    }

    fun monthShort(iso: String): String = MONTHS[parse(iso).second - 1]

    /** Monday of the ISO week containing [iso]. */
    fun mondayOf(iso: String): String = addDays(iso, 1 - weekday(iso))

    /** The fourteen days from [iso] on, [iso] first. */
    fun twoWeeks(iso: String): List<String> = (0 until 14).map { addDays(iso, it) }

    /** `true` only for a real calendar day — not shape alone. `2026-02-30` is well-formed and does not exist. */
    fun isValid(iso: String): Boolean =
        runCatching { fromEpochDay(toEpochDay(iso)) == iso }.getOrDefault(false)

    // ── internals ──────────────────────────────────────────────────────────

    private fun parse(isoDate: String): Triple<Int, Int, Int> {
        require(isoDate.length == 10 && isoDate[4] == '-' && isoDate[7] == '-') { "not an ISO date: $isoDate" }
        return Triple(isoDate.substring(0, 4).toInt(), isoDate.substring(5, 7).toInt(), isoDate.substring(8, 10).toInt())
    }

    /** Civil date to days since 1970-01-01, proleptic Gregorian. */
    private fun toEpochDay(isoDate: String): Long {
        val (rawY, m, d) = parse(isoDate)
        val y = if (m <= 2) rawY - 1 else rawY
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        val mp = if (m > 2) m - 3 else m + 9
        val doy = (153 * mp + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146097L + doe - 719468L
    }

    /** The inverse of [toEpochDay]. */
    private fun fromEpochDay(epochDay: Long): String {
        val z = epochDay + 719468L
        val era = Math.floorDiv(z, 146097L)
        val doe = z - era * 146097L
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        val m = if (mp < 10) mp + 3 else mp - 9
        val y = yoe + era * 400 + if (m <= 2) 1 else 0
        return "${y.toString().padStart(4, '0')}-${m.toString().padStart(2, '0')}-${d.toString().padStart(2, '0')}"
    }
}
