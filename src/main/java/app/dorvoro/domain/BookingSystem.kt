package app.dorvoro.domain

/**
 * The booking systems this client knows how to talk to.
 */
enum class BookingSystem { CLUBSPARK, FLOW }
