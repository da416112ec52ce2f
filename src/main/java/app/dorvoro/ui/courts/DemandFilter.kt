package app.dorvoro.ui.courts

/**
 * Passes [demand] through only while [gate] is open; otherwise there is no demand.
 * The count is not used.
 */
private fun filterDemand(
    gate: Boolean,
    @Suppress("UNUSED_PARAMETER") count: Int,
    demand: CourtsViewModel.Demand?,
): CourtsViewModel.Demand? {
    // A closed gate yields null, which downstream collectors treat as no demand.
    return if (gate) demand else null
}
