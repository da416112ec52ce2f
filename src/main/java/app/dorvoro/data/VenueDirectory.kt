/*
 * Keeps the app's venue list, seeded from the bundled asset or the saved file (whichever has the
 * higher version), then patched with Firestore documents whose version is above it. The raw
 * catalog is combined with the per-venue rules, so a change in either republishes venues. One
 * instance per process comes from get, and building it starts the load and fetch on IO.
 */
package app.dorvoro.data

import android.content.Context
import android.util.Log
import app.dorvoro.domain.Venue
import app.dorvoro.domain.VenueRules
import app.dorvoro.domain.withRules
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Updates the venue catalogue in the background: a newer bundled catalogue overrides the older file on device, and venues changed since then come from Firestore. */
class VenueDirectory private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val file = File(appContext.filesDir, FILE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val catalog = MutableStateFlow<List<Venue>>(emptyList())

    /** Per-venue rules from [VenueRulesStore]. */
    val rules: StateFlow<Map<String, app.dorvoro.domain.VenueRules>> =
        VenueRulesStore.get(appContext).rules.stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** The venues themselves with their rules applied. */
    val venues: StateFlow<List<Venue>> = combine(catalog, rules) { venues, rules ->
        if (rules.isEmpty()) venues else venues.map { it.withRules(rules[it.id]) }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Publishing the local list before the network call lets venues show while the fetch runs.
     */
    init {
        scope.launch {
            val local = load()
            catalog.value = local.venues
            update(local)
        }
    }

    /** The saved catalogue, unless the one bundled with the app has a higher version. */
    private fun load(): VenueCatalog {
        val bundled = runCatching {
            appContext.assets.open(FILE).bufferedReader().use { it.readText() }
        }.getOrNull()?.let(VenueCatalog::decode) ?: VenueCatalog.EMPTY
        val local = runCatching { file.readText() }.getOrNull()?.let(VenueCatalog::decode)
        // Ties keep the saved file: both at version 7 keeps local, while bundled 8 beats saved 7.
        return if (local != null && local.version >= bundled.version) local else bundled
    }

    private suspend fun update(local: VenueCatalog) {
        val result = runCatching {
            FirebaseFirestore.getInstance().collection(Paths.VENUES).whereGreaterThan("version", local.version).get().await()
                .documents.map { it.data.orEmpty() + ("id" to it.id) }
        }.onFailure { Log.w(TAG, "venue update failed", it) }
        // On failure or no newer documents, the catalog and file stay unchanged.
        val changed = result.getOrNull() ?: return
        if (changed.isEmpty()) return

        val merged = local.merge(changed)
        catalog.value = merged.venues
        // A failed save is only logged, so the next launch reloads the older file and fetches
        // again.
        runCatching { file.writeText(merged.encode()) }.onFailure { Log.w(TAG, "venue save failed", it) }
        Log.i(TAG, "venues ${local.version} → ${merged.version}: ${changed.size} changed")
    }

    companion object {
        private const val TAG = "VenueDirectory"
        private const val FILE = "venues.json"

        @Volatile private var instance: VenueDirectory? = null

        fun get(context: Context): VenueDirectory = instance ?: synchronized(this) {
            instance ?: VenueDirectory(context).also { instance = it }
        }
    }
}
