package app.dorvoro.domain

/**
 * Clock-time formatting and parsing.
 */
object Times {
    /** Minutes from midnight → zero-padded `HH:MM`. */
    fun toHhMm(minute: Int): String {
        require(minute in 0..MINUTES_PER_DAY) { "minute out of range: $minute" }
        val h = minute / 60
        val m = minute % 60
        return "${h.pad2()}:${m.pad2()}"
    }

    /**
     * Parses `HH:MM` into minutes from midnight; null when malformed or out of range.
     */
    fun parseHhMm(text: String): Int? {
        val parts = text.trim().split(':')
        if (parts.size < 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].take(2).toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /**
     * Two times split by a hyphen or en dash → minutes; null if either side does not parse.
     */
    fun parseRange(text: String): Pair<Int, Int>? {
        val sep = text.indexOfFirst { it == '-' || it == '–' }
        if (sep <= 0) return null
        val start = parseHhMm(text.substring(0, sep)) ?: return null
        val end = parseHhMm(text.substring(sep + 1)) ?: return null
        return start to end
    }

    /**
     * Minutes → the short-duration form, omitting a zero hour or zero minute part.
     */
    fun duration(minutes: Int): String {
        val h = minutes / 60
        val m = minutes % 60
        if (h == 0) return "${m}m"
        if (m == 0) return "${h}h"
        return "${h}h ${m}m"
    }

    private fun Int.pad2(): String = if (this < 10) "0$this" else "$this"

    /** Minutes in a day. */
    const val MINUTES_PER_DAY = 1440
}
