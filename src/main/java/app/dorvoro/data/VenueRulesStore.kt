package app.dorvoro.data

import android.content.Context
import androidx.core.content.edit
import app.dorvoro.domain.VenueRules
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Keeps each venue's last settings answer in shared preferences, keyed by venue
 * id, together with when it was stored, and exposes the rules derived from them.
 */
class VenueRulesStore private constructor(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Rebuilt from the "answer:" keys at construction; a stored value that no longer decodes is
     * skipped, so that venue reads as having no answer.
     */
    private val answers = MutableStateFlow<Map<String, SettingsAnswer>>(
        prefs.all.mapNotNull { (k, v) ->
            if (!k.startsWith(ANSWER)) return@mapNotNull null
            (v as? String)?.let(VenueSettings::decode)?.let { k.removePrefix(ANSWER) to it }
        }.toMap(),
    )

    /** Each venue's [VenueRules], live, for the stored answers that yield any. */
    val rules: Flow<Map<String, VenueRules>> =
        answers.map { all -> all.mapNotNull { (v, a) -> a.rules()?.let { v to it } }.toMap() }

    /** Due for a fresh asking once the stored answer is a day old, or there is none. */
    fun due(venueId: String, nowMs: Long): Boolean =
        nowMs - prefs.getLong(AT + venueId, 0L) >= MAX_AGE_MS

    /**
     * The timestamp is written in the same edit as the answer, so due() turns false for this venue
     * until a day after nowMs.
     */
    fun save(venueId: String, answer: SettingsAnswer, nowMs: Long) {
        prefs.edit {
            putString(ANSWER + venueId, answer.encode())
            putLong(AT + venueId, nowMs)
        }
        answers.update { it + (venueId to answer) }
    }

    /** Drop every stored answer. */
    fun clear() {
        // This also removes every "at:" timestamp, so due() reads 0 and every venue becomes due
        // again.
        prefs.edit { clear() }
        answers.value = emptyMap()
    }

    companion object {
        private const val FILE = "venue-rules"
        private const val ANSWER = "answer:"
        private const val AT = "at:"
        private const val MAX_AGE_MS = 24L * 60 * 60 * 1000

        @Volatile
        private var instance: VenueRulesStore? = null

        /**
         * Double-checked under the lock so one instance, and one in-memory map, serves all
         * callers; only the application context is kept.
         */
        fun get(context: Context): VenueRulesStore = instance ?: synchronized(this) {
            instance ?: VenueRulesStore(context).also { instance = it }
        }
    }
}
