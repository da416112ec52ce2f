package app.dorvoro.ui.courts

/** Which settle the choreography is playing. */
internal enum class Settle { BOUNCE, GROW, SHRINK }
