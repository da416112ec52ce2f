package app.dorvoro.ui.courts

/**
 * Lane layout for a day's spans: each span takes the lowest lane that no
 * overlapping span holds, and every span of an overlap group gets the group's
 * lane count as its width.
 */
internal class DayLanes(spans: List<Span>) {
    private val lane = HashMap<Span, Int>()
    private val width = HashMap<Span, Int>()

    init {
        for (s in spans) {
            var k = 0
            // Scan upward from lane 0 until no span already placed in lane k overlaps this one;
            // spans are half-open, so touching ends do not clash.
            while (spans.any { lane[it] == k && it.from < s.to && s.from < it.to }) {
                k++
            }
            lane[s] = k
        }

        val group = mutableListOf<Span>()
        var groupEnd = Int.MIN_VALUE
        spans
            .sortedBy { it.from }
            .forEach { span ->
                if (group.isNotEmpty() && span.from >= groupEnd) {
                    closeGroup(group)
                    group.clear()
                }
                group += span
                groupEnd = maxOf(groupEnd, span.to)
            }
        if (group.isNotEmpty()) closeGroup(group)
    }

    private fun closeGroup(group: List<Span>) {
        // The group's width is its highest lane plus one, so every span in the group shares one
        // column count.
        val n = group.maxOf { lane.getValue(it) } + 1
        group.forEach { width[it] = n }
    }

    /**
     * Spans covering [minute], one entry per lane in lane order, as many as
     * the width of the first covering span; null where no covering span holds
     * the lane.
     */
    fun at(minute: Int): List<Span?> {
        val active = lane.keys.filter { it.covers(minute) }
        if (active.isEmpty()) return emptyList()
        // Width is taken from the first covering span; all covering spans overlap at this minute,
        // so they share a group.
        return List(width.getValue(active.first())) { l ->
            active.firstOrNull { lane[it] == l }
        }
    }
}
