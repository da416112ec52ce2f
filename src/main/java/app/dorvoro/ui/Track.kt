package app.dorvoro.ui

/**
 * A timeline of keyframes: [at] eases from the last key at or before t to the next one.
 */
internal class Track(vararg val keys: Key) {
    fun at(t: Float): Key {
        // Times before the first key clamp to key 0.
        val i = keys.indexOfLast { it.t <= t }.coerceAtLeast(0)
        val key = keys[i]
        // At or past the last key its pose holds unchanged.
        val next = keys.getOrNull(i + 1) ?: return key
        // Example: t 55 between keys at 0 and 110 gives f 0.5 before easing.
        val f = ((t - key.t) / (next.t - key.t)).coerceAtLeast(0f).let { key.ease?.transform(it) ?: it }
        fun lerp(x1: Float, x2: Float) = x1 + (x2 - x1) * f
        // The result carries no ease, as it is a sampled pose.
        return Key(key.t, lerp(key.ox, next.ox), lerp(key.oy, next.oy), lerp(key.sx, next.sx), lerp(key.sy, next.sy))
    }
}
