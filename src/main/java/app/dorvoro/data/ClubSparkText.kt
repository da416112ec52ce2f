package app.dorvoro.data

import app.dorvoro.domain.IsoDates
import app.dorvoro.domain.Times

/** ClubSpark's date text, which has no machine form: "Sat 11 Jul 2026", "08:30 - 09:30". */
object ClubSparkText {
    private val MONTHS = listOf(
        "jan", "feb", "mar", "apr", "may", "jun",
        "jul", "aug", "sep", "oct", "nov", "dec",
    )
    private val DATE = Regex("\\b(\\d{1,2})\\s+([A-Za-z]{3,9})\\s+(\\d{4})\\b")
    /** A date followed, after any non-digits, by a time range. */
    private val DATE_AND_TIMES = Regex(
        "(\\d{1,2}\\s+[A-Za-z]{3,9}\\s+\\d{4})\\D*?(\\d{1,2}:\\d{2})\\s*[-–]\\s*(\\d{1,2}:\\d{2})",
    )

    data class When(val date: String, val start: Int, val end: Int)

    /** The date and time range in `text`, or null when either can't be read or the range is empty. */
    fun dateAndTimes(text: String): When? {
        val m = DATE_AND_TIMES.find(text) ?: return null
        val date = date(m.groupValues[1]) ?: return null
        val range = Times.parseRange("${m.groupValues[2]}-${m.groupValues[3]}") ?: return null
        // A start equal to or after the end, as in "10:00 - 09:00", is treated as unreadable
        // rather than as a slot crossing midnight.
        if (range.second <= range.first) return null
        return When(date, range.first, range.second)
    }

    /** "11 July 2026" → "2026-07-11", or null when the text isn't a date. */
    fun date(text: String): String? {
        val m = DATE.find(text) ?: return null
        // Only the first three letters are matched, so "Jul" and "July" both give 7; an unknown
        // name gives index -1, hence month 0.
        val month = MONTHS.indexOf(m.groupValues[2].take(3).lowercase()) + 1
        if (month == 0) return null
        val candidate = "${m.groupValues[3]}-${month.pad2()}-${m.groupValues[1].toInt().pad2()}"
        // The pattern accepts "31 Feb 2026", so the assembled date is checked before it is
        // returned.
        return candidate.takeIf(IsoDates::isValid)
    }

    private fun Int.pad2() = if (this < 10) "0$this" else toString()
}
