package app.dorvoro.ui.courts

import kotlinx.coroutines.flow.FlowCollector

/**
 * Falls back to an empty list when the saved flow fails.
 */
internal suspend fun emitEmptySaved(collector: FlowCollector<List<String>>, err: Throwable) =
    collector.emit(emptyList())
