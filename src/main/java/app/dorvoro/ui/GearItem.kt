package app.dorvoro.ui

/** Items of the ⚙ menu. */
enum class GearItem { ACCOUNT, VENUES, LOG_OUT }
