package app.dorvoro.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * A single toast slot: the current message, its tone, and a counter bumped on every show.
 */
class ToastState {
    var message by mutableStateOf<String?>(null)
        private set
    var tone by mutableStateOf(Tone.ALERT)
        private set

    /** Bumped on every show, so the same text shown twice still counts as a new toast. */
    private var serial by mutableStateOf(0)
    /**
     * Keys persist for this instance's life, so a given once-key shows at most once per instance.
     */
    private val said = mutableSetOf<String>()

    /** Toast colours: gradient fill, text colour and glow. */
    enum class Tone(val fill: List<Color>, val ink: Color, val glow: Color) {
        // Colours are ARGB; the glow's alpha byte keeps it translucent.
        ALERT(listOf(Color(0xFFFF8A1C), Color(0xFFFF3B30), Color(0xFFFF2D87)), Color.White, Color(0x61FF3B30)),
        COURT(listOf(Color(0xFF42A2FD), Color(0xFF1F5FF2), Color(0xFF0B3B8C)), Color.White, Color(0x4D2A64F5)),
    }

    fun show(text: String, tone: Tone = Tone.ALERT) {
        message = text
        this.tone = tone
        // Without the bump, showing the same text and tone twice changes no state.
        serial++
    }

    /** Shows [text] only the first time this instance sees [key]. */
    fun once(key: String, text: String) {
        if (said.add(key)) show(text)
    }

    internal val key: Int get() = serial

    /**
     * Tone and serial are kept, so the next show still bumps serial.
     */
    internal fun clear() { message = null }

}
