package app.dorvoro.ui.courts

import app.dorvoro.data.AvailabilityDay

/**
 * Maps each key of [venueIds] to its fetched days, in list order. A key with no
 * fetched days is kept with an empty map rather than dropped.
 */
fun indexDays(
    venueIds: List<String>,
    days: Map<String, Map<String, AvailabilityDay>>,
): Map<String, Map<String, AvailabilityDay>> {
    return buildMap(venueIds.size) {
        // A repeated key keeps its first position; its later put writes the same value again.
        for (d in venueIds) put(d, days[d] ?: emptyMap())
    }
}
