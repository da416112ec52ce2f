package app.dorvoro.domain

/**
 * Price in integer pence — never a float.
 *
 * `short` elides a zero fraction.
 */
object Money {
    fun short(pence: Int?): String? = when {
        pence == null -> null
        pence == 0 -> "Free"
        // Round to the nearest ten pence in integers.
        else -> ((pence + 5) / 10)
            .let { tenths -> "${tenths / 10}".let { whole -> if (tenths % 10 == 0) whole else "$whole.${tenths % 10}" } }
    }
}
