package app.dorvoro.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

// ── Dorvoro brand colors ──
val brand       = Color(0xFF0057A8)
/**
 * Brand hue at alpha 0x1F.
 */
val brandTint   = Color(0x1F0057A8)
val violet      = Color(0xFF5B2CF0)

private val Light = lightColorScheme(
    primary = brand,
    onPrimary = Color.White,
    background = Grads.page[1],
    surface = Color.White,
)

/** CSS `linear-gradient(deg, …)` → Compose linear gradient over the view bounds. CSS angle 0 =
 *  to-top, 90 = to-right; positions project along the angle to the box's end line. */
fun cssLinear(deg: Float, colors: List<Color>, w: Float, h: Float, stops: List<Float>? = null): Brush {
    val r = (3.1415927f * deg / 180f).toDouble()
    // Negated because CSS 0° points up while Compose y grows downward.
    val dx = sin(r).toFloat(); val dy = -cos(r).toFloat()        // CSS y-axis points down
    // Half the CSS gradient-line length, from projecting the box onto the direction. For deg=90,
    // w=200, h=100 it gives dx=1, dy≈0, len=100, so the gradient runs from (0,50) to (200,50).
    val len = (abs(w * dx) + abs(h * dy)) / 2f
    val cx = w / 2f; val cy = h / 2f
    val start = Offset(cx - dx * len, cy - dy * len)
    val end   = Offset(cx + dx * len, cy + dy * len)
    // zip pairs each stop with a color and drops extras from the longer list, so mismatched
    // lengths lose colors silently.
    return if (stops != null) Brush.linearGradient(*stops.zip(colors).toTypedArray(), start = start, end = end)
           else Brush.linearGradient(colors, start = start, end = end)
}

/**
 * Material 3 theme using the Dorvoro light color scheme, so M3 default components
 * (dialogs, switches) pick up the brand colors.
 */
@Composable
fun DorvoroTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = Light,
        content = content,
    )
}
