package app.dorvoro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.innerShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.util.lerp
import app.dorvoro.domain.Venue
import app.dorvoro.ui.theme.CbIcons
import app.dorvoro.ui.theme.Grads
import app.dorvoro.ui.theme.Ink
import app.dorvoro.ui.theme.cssLinear
import app.dorvoro.ui.theme.violet
import kotlin.math.roundToInt

/**
 * The two bloom menus: the venue picker anchored at the bottom centre and the
 * gear menu at the top right. Each pane grows out of its trigger's size while
 * its rows rise in one by one.
 */

/* ─── Choreography of opening ─── */
private const val STAGGER = 50     // ms added to the venue menu's duration per row
private const val OPEN = 340       // ms — the container's own grow

/**
 * The shared pane — grows out of [from] (the trigger's diameter) to its full
 * [width], animating width, height and corner-radius together, driven by [clock].
 */
@Composable
private fun BloomPanel(
    clock: Float, from: Dp, width: Dp, radius: Dp, modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The frame size uses EaseMenu while the corner radius and shadow below use CssEase over the
    // same span, so the size and the rounding may not ease in lockstep.
    val opening = phase(clock, 0f, OPEN.toFloat(), EaseMenu)    // the menu's grow — scales width + height together

    Column(
        modifier
            .graphicsLayer { alpha = phase(clock, 0f, 200f, CssEase) } // faster than the grow — alpha streaks in first
            .dropShadow(
                RoundedCornerShape(lerp(from / 2, radius, phase(clock, 0f, OPEN.toFloat(), CssEase))),
                Shadow(radius = 26.dp, color = Color(0x57B026F5), offset = DpOffset(0.dp, 10.dp)),
            )
            .clip(RoundedCornerShape(lerp(from / 2, radius, phase(clock, 0f, OPEN.toFloat(), CssEase))))
            .drawBehind {
                // The gradient is drawn from the current, still-growing size, so its stops stretch
                // with the frame rather than being cropped from the full pane.
                drawRect(
                    cssLinear(
                        158f, Grads.bloom,
                        this.size.width, this.size.height, listOf(0f, .48f, 1f),
                    ),
                )
            }
            .layout { measurable, constraints ->
                // Measure at the full target width, then lay out at the growing size —
                // animating the frame instead of the content.
                // Clamped to the parent's max width so the pane can't overrun it.
                val targetW = width.roundToPx().coerceAtMost(constraints.maxWidth)
                // Fixed width keeps the rows from reflowing while the frame grows; the height is
                // left free up to the parent's maximum, so the content settles at its natural
                // height once.
                val placeable = measurable.measure(Constraints(minWidth = targetW, maxWidth = targetW, maxHeight = constraints.maxHeight))
                val fromPx = from.toPx()
                // At opening 0 the frame is a from × from square, and with a half-size corner
                // radius it reads as the trigger's circle; at 1 it matches the measured content.
                // With from = 56 and a 300 dp target, halfway gives 178 dp wide.
                layout(
                    lerp(fromPx, placeable.width.toFloat(), opening).roundToInt(),
                    lerp(fromPx, placeable.height.toFloat(), opening).roundToInt(),
                ) { placeable.place(0, 0) }
            }
            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 3.dp),
        content = content,
    )
}

/**
 * One menu row — a gradient icon coin + title (+ optional subtitle), with the
 * coin-row mechanics every menu shares: tappable, optional destructive [titleColor],
 * an inset stroke on the [current] one, a softly tinted coin when [tinted],
 * and a denser layout in [header] rows.
 */
@Composable
private fun MenuRow(
    icon: ImageVector,
    colors: List<Color>,
    title: String,
    subtitle: String? = null,
    titleColor: Color = Ink.label,
    current: Boolean = false,
    tinted: Boolean = false,
    header: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A 999 dp corner is larger than half of any row height, so the shape is clamped to a full
    // pill at both 52 and 56 dp.
    val shape = RoundedCornerShape(999.dp)
    Row(
        modifier
            .padding(bottom = 9.dp)
            .fillMaxWidth()
            .height(if (header) 52.dp else 56.dp)
            .clip(shape)
            .background(Color.White)
            .then(if (current) Modifier.innerShadow(shape, Shadow(radius = 0.dp, color = violet, spread = 2.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(start = if (header) 10.dp else 8.dp, end = 14.dp),
        // Header rows: the icon coin + label sit closer together.
        horizontalArrangement = Arrangement.spacedBy(if (header) 10.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tinted row shows a soft circle tinted with the gradient's last colour;
        // otherwise the full gradient coin via the standard GradCircle.
        if (tinted) {
            // The tinted coin uses only the last gradient colour, so colors must not be empty.
            Box(
                Modifier.size(if (header) Coin.HEADER.size else 40.dp).clip(CircleShape).background(colors.last().copy(alpha = .12f)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(if (header) Coin.HEADER.glyph else 20.dp), tint = colors.last()) }
        } else {
            GradCircle(if (header) Coin.HEADER.size else 40.dp, colors, icon, if (header) Coin.HEADER.glyph else 20.dp)
        }
        // The weight lets the text column take the space left by the coin, so long titles
        // ellipsize instead of pushing the row past its width.
        Column(Modifier.weight(1f)) {
            Text(title, style = ts(14f, 650, titleColor, -.01f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) Text(subtitle, style = ts(11.5f, 500, Color(0x993C3C43)), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Bloom menu anchored at the bottom centre, rows rising in one by one — which venue to view.
 *  Picking a venue passes its id; "All venues" passes null. */
@Composable
fun BoxScope.Bloom(open: Boolean, wheel: List<Venue>, current: Venue?, onPick: (String?) -> Unit, onDismiss: () -> Unit) {
    // Total run time grows with the row count but is capped at 8 rows: 6 venues give 7 × 50 + 340
    // + 120 = 810 ms, while 20 venues still give 8 × 50 + 340 + 120 = 860 ms. When presence
    // returns null the menu is gone, so nothing below is composed.
    val clock = presence(open, (wheel.size + 1).coerceAtMost(8) * STAGGER + OPEN + 120, OPEN) ?: return
    // The scrim fades in over 280 ms, slower than the panel's 200 ms alpha.
    Box(Modifier.matchParentSize().graphicsLayer { alpha = phase(clock, 0f, 280f, CssEase) }) { Scrim(.32f, onDismiss) }
    BloomPanel(
        clock, 56.dp, 300.dp, 34.dp,
        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 26.dp),
    ) {
        // Scrolls once the list is taller than 460dp.
        Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
            // The "All venues" row takes rise index 0, so venue rows start at index 1. The plural
            // suffix is dropped only for exactly one venue, so an empty list reads "0 venues".
            MenuRow(
                CbIcons.All, Grads.all, "All venues", "${wheel.size} venue${if (wheel.size == 1) "" else "s"} side by side",
                current = current == null, tinted = current != null,
                modifier = Modifier.rise(clock, 0, 60f), onClick = { onPick(null) },
            )
            // Rows are matched by id, not by object identity, so a current venue that was rebuilt
            // still gets the stroke. Every row except the current one is shown tinted.
            wheel.forEachIndexed { i, venue ->
                MenuRow(
                    CbIcons.pin, Grads.pin, venue.name, "ClubSpark",
                    current = current?.id == venue.id, tinted = current?.id != venue.id,
                    modifier = Modifier.rise(clock, i + 1, 60f), onClick = { onPick(venue.id) },
                )
            }
        }
    }
}

/** Bloom menu growing from the top-right corner — Account / Venues / Log out. */
@Composable
fun BoxScope.GearMenu(open: Boolean, onPick: (GearItem) -> Unit, onDismiss: () -> Unit) {
    // The gear menu always has three rows, so its total run time is a fixed 560 ms instead of one
    // derived from a row count.
    val clock = presence(open, 560, OPEN) ?: return
    Box(Modifier.matchParentSize().graphicsLayer { alpha = phase(clock, 0f, 280f, CssEase) }) { Scrim(.32f, onDismiss) }
    BloomPanel(
        clock, 40.dp, 260.dp, 30.dp,
        Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 8.dp, end = 8.dp),
    ) {
        // A negative rise distance is passed here while the venue menu passes 60, so these rows
        // move the opposite way to the bottom-anchored menu's.
        MenuRow(CbIcons.Person, Grads.all, "Account", header = true, modifier = Modifier.rise(clock, 0, -40f), onClick = { onPick(GearItem.ACCOUNT) })
        MenuRow(CbIcons.pin, Grads.pin, "Venues", header = true, modifier = Modifier.rise(clock, 1, -40f), onClick = { onPick(GearItem.VENUES) })
        MenuRow(CbIcons.Logout, Grads.logout, "Log out", titleColor = Ink.danger, header = true, modifier = Modifier.rise(clock, 2, -40f), onClick = { onPick(GearItem.LOG_OUT) })
    }
}
