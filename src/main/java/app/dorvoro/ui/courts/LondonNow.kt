package app.dorvoro.ui.courts

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/** "Now", in London: the date and the minute of the day. */
data class LondonNow(val date: String, val minute: Int) {
    companion object {
        private val LONDON: ZoneId = ZoneId.of("Europe/London")

        /**
         * Minute of day runs 0 to 1439; 14:30 gives 870.
         */
        fun now(): LondonNow = ZonedDateTime.now(LONDON).let {
            LondonNow(it.toLocalDate().toString(), it.hour * 60 + it.minute)
        }

        /**
         * When a slot starts, as epoch milliseconds, reading the date and
         * minute as London time whatever the phone's zone.
         */
        fun epochMs(date: String, minute: Int): Long =
            LocalDate.parse(date).atStartOfDay().plusMinutes(minute.toLong()).atZone(LONDON).toInstant().toEpochMilli()
    }
}
