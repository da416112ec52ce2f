package app.dorvoro.ui

/**
 * The bottom bar's tabs and their labels.
 */
enum class Tab(val label: String) {
    BOOKINGS("Bookings"),
    /**
     * The label differs from the enum name; rename one without assuming the other.
     */
    GRID("court:scout"),
    BASKET("Basket"),
}
