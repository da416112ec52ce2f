package app.dorvoro.ui.courts

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Ease
import app.dorvoro.ui.phase

/** One settle in flight: what is settling, frozen at the moment it began. */
internal class Settling(
    val kind: Settle,
    val rows: List<RowModel>,
    val col: Int,
    val row: Int,
    /** Rows covered. */
    val run: IntRange,
    /** What the cell began as, if anything. */
    val prior: CellModel?,
) {
    /** Milliseconds in. Every phase is read off this one clock. */
    val clock = Animatable(0f)
    /**
     * Bounce lasts 420 ms, grow and shrink 530 ms; running ends once the clock reaches this.
     */
    val span = if (kind == Settle.BOUNCE) 420f else 530f

    val running: Boolean get() = clock.value < span

    private val t: Float get() = clock.value

    /** The bounce's overshoot, or the collapse's Y squash. */
    fun scale(): Float {
        val dip = if (kind == Settle.BOUNCE) 80f else 190f
        // Before the dip, eases from 0.9 (bounce) or 1 (collapse) to 0.86 over 80 ms, then springs
        // back to 1.
        return if (t >= dip) {
            0.86f + (1f - 0.86f) * phase(t, dip, 340f, Spring)
        } else {
            (if (kind == Settle.BOUNCE) 0.9f else 1f).let { it + (0.86f - it) * phase(t, 0f, 80f, Ease) }
        }
    }

    /** This moment's displayed rectangles for the settle. */
    fun shapes(gap: Float): List<Shape> {
        val from = run.first.toFloat()
        val to = (run.last + 1).toFloat()
        // Shared morph progress, 0 to 1, from 80 ms over the next 110 ms.
        val m = phase(t, 80f, 110f, Shoot)
        return when (kind) {
            Settle.BOUNCE -> listOf(Shape(from, to))
            Settle.SHRINK -> when (row) {
                // Shrinking from just below the run, the extra row under it is drawn away as m
                // goes to 1.
                run.last + 1 -> listOf(Shape(from, to + 1 - m))
                run.first - 1 -> listOf(Shape(from - 1 + m, to))
                else -> listOf(Shape(from, to))
            }
            Settle.GROW -> when {
                run.first == run.last -> listOf(Shape(from, to))
                row == run.last -> listOf(Shape(from, row + m))
                row == run.first -> listOf(Shape(row + 1 - m, to))
                // The changed row splits the run into two fragments; only the first carries the
                // glyph.
                row - run.first >= run.last - row -> listOf(
                    Shape(from, row + m, rb = 1f - m, dyBot = (gap + 1f) * m),
                    Shape(row + 1f, to, rt = 1f - m, glyph = false),
                )
                else -> listOf(
                    Shape(from, row.toFloat(), rb = 1f - m),
                    Shape(row + 1 - m, to, rt = 1f - m, dyTop = -(gap + 1f) * m, glyph = false),
                )
            }
        }
    }
}
