package app.dorvoro.ui.courts

import android.util.Log
import app.dorvoro.data.UserRepository
import app.dorvoro.domain.Alert
import app.dorvoro.domain.Basket
import app.dorvoro.domain.VenueRules
import kotlinx.coroutines.CancellationException

/**
 * Persist the basket's WaitBlocks as alerts: one row per (wait, date), with
 * the venue's window rules when known. id is the wait's grid slot id. A failed
 * save is logged and the rest still run; a cancellation stops them.
 */
internal suspend fun UserRepository.saveWaits(
    waitBlocks: List<Basket.WaitBlock>,
    rules: Map<String, VenueRules>,
) {
    // Rows are saved one at a time in wait order within each date; runCatching wraps each save
    // alone, so one failure skips only that (wait, date) row and the loop continues.
    for (wb in waitBlocks) for (date in wb.dates) for (w in wb.waits) runCatching {
        // Reusing gridId for the same venue, date and minute gives a repeated wait the same id
        // across saves.
        saveAlert(
            Alert(
                id = Alert.gridId(w.venueId, date, w.minute),
                venueId = w.venueId,
                fromMinute = w.minute,
                toMinute = w.end,
                group = wb.groupOn(date),
                date = date,
                windowDays = rules[w.venueId]?.windowDays,
                windowMinute = rules[w.venueId]?.windowMinute,
            ),
        )
    }.onFailure { if (it is CancellationException) throw it; Log.w("CourtsViewModel", "alert save failed", it) }
}
