/*
 * Builds the basket bottom sheet and one row composable for each kind of basket entry. BasketSheet
 * merges blocks, wait blocks and drops into one list ordered by date and start. It shows them in a
 * RollSheet with either an empty state or a scrolling list and a Confirm button. Each row reports
 * taps through the callbacks it is given, and the basket itself is never changed here. Wait rows
 * animate their repeat line and repeat chip with one shared roll-over transition timed by
 * RepeatMs.
 */
package app.dorvoro.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import app.dorvoro.domain.Basket
import app.dorvoro.domain.IsoDates
import app.dorvoro.domain.Times
import app.dorvoro.ui.courts.CardGlyph
import app.dorvoro.ui.theme.CbIcons
import app.dorvoro.ui.theme.Cells
import app.dorvoro.ui.theme.Grads
import app.dorvoro.ui.theme.Ink
import app.dorvoro.ui.theme.cssLinear

/**
 * One duration shared by the chip's fill animation and rollOver: slides and size changes take 320
 * ms, fades take half of that (160 ms), and the fade-in starts a quarter in (80 ms).
 */
private const val RepeatMs = 320
/**
 * Colour of the chip's ring for a one-off wait; RepeatTag scales its alpha by (1 - on), so the
 * ring fades out completely once the wait repeats.
 */
private val RepeatRing = Color(0x2E3C3C43)

/** The basket bottom sheet. */
@Composable
fun BoxScope.BasketSheet(
    open: Boolean,
    basket: Basket,
    onRemove: (Basket.Block) -> Unit,
    onRemoveWait: (Basket.WaitBlock) -> Unit,
    onRemoveDrop: (Basket.Drop) -> Unit,
    onRepeat: (Basket.WaitBlock, Basket.Repeat) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Every row, whatever its kind, ordered by date and then start time.
    val rows = buildList<Any> {
        // The list is typed as Any because blocks, wait blocks and drops are mixed in it; rowKey
        // and the item keys below sort them back out by type.
        addAll(basket.blocks())
        addAll(basket.waitBlocks())
        addAll(basket.drops)
        // Dates compare as strings and starts as Ints, so a row starting at 480 comes before one
        // at 540 on the same date; sortWith is stable, so rows with equal keys keep the order
        // blocks, waits, drops.
        sortWith(compareBy({ it.rowKey().first }, { it.rowKey().second }))
    }
    // The same shape feeds both the shadow and the clip, so the shadow follows the rounded top
    // corners.
    val sheetShape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The sheet takes 72% of the height measured by BoxWithConstraints, so an 800 dp tall area
        // gives a 576 dp sheet; the shadow is applied before the clip so it can fall outside the
        // clipped sheet.
        RollSheet(
            open,
            onDismiss,
            0.25f,
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .height(maxHeight * 0.72f),
            Modifier
                .dropShadow(
                    sheetShape,
                    Shadow(radius = 24.dp, color = Color(0x24000000), offset = DpOffset(0.dp, (-6).dp)),
                )
                .clip(sheetShape)
                .background(Ink.sheet)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null, onClick = {}, // swallow, don't dismiss
                )
                .navigationBarsPadding()
                .padding(bottom = 70.dp),
        ) {
            // Header: a small grab handle above the title.
            Column(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.size(width = 36.dp, height = 5.dp).clip(RoundedCornerShape(3.dp)).background(Ink.label3))
                Spacer(Modifier.height(6.dp))
                // The count covers every kind of row, so one block and two drops read "Basket: 3
                // items"; exactly one row drops the "s".
                Text(
                    if (rows.isEmpty()) "Basket"
                    else "Basket: ${rows.size} item${if (rows.size == 1) "" else "s"}",
                    modifier = Modifier.fillMaxWidth(),
                    style = ts(15f, 700, spacing = -0.01f),
                )
            }

            // With no rows, the empty message fills the space left below the header and is centred
            // in it.
            if (rows.isEmpty()) {
                Column(
                    Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(CbIcons.BasketEmpty, null, Modifier.size(76.dp), tint = Ink.label3)
                    Spacer(Modifier.height(10.dp))
                    Text("Basket is empty", style = ts(15f, 600, color = Ink.label2))
                }
            } else {
                // weight(1f) lets the list take the space between the header and the Confirm row,
                // so the button stays visible while the list scrolls.
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keys must be unique within the list; the leading letter keeps the three
                    // kinds apart. A block key includes the court id, so two courts at the same
                    // time stay separate, while a wait key has no court.
                    items(
                        rows,
                        key = { r ->
                            when (r) {
                                is Basket.Block -> "b|${r.venueId}|${r.date}|${r.court.id}|${r.from}"
                                is Basket.WaitBlock -> "w|${r.venueId}|${r.date}|${r.from}"
                                is Basket.Drop -> "d|${r.kind}|${r.id}"
                                else -> r.hashCode()
                            }
                        },
                    ) { r ->
                        when (r) {
                            is Basket.Block -> BlockRow(r) { onRemove(r) }
                            is Basket.WaitBlock -> WaitRow(r, { onRepeat(r, it) }) { onRemoveWait(r) }
                            is Basket.Drop -> DropRow(r) { onRemoveDrop(r) }
                        }
                    }
                }

                // The Confirm button appears only when there are rows, and its count matches the
                // title.
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top,
                ) {
                    // The gradient is drawn at 120 degrees over the button's measured size, so it
                    // stretches with the label's width.
                    Box(
                        Modifier.height(50.dp).clip(RoundedCornerShape(25.dp))
                            .drawBehind { drawRect(cssLinear(120f, Grads.confirm, size.width, size.height)) }
                            .clickable(onClick = onConfirm)
                            .padding(horizontal = 28.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Confirm · ${rows.size}", style = ts(16f, 700, Grads.confirmText))
                    }
                }
            }
        }
    }
}

/**
 * A court block in the basket. A block shorter than its venue's minimum says so
 * in red instead of naming the venue and court.
 */
@Composable
internal fun BlockRow(t: Basket.Block, onRemove: () -> Unit) {
    // A white card with a gradient badge, two text lines, and a Remove button on the right.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(26.dp).clip(RoundedCornerShape(8.dp))
                .drawBehind { drawRect(cssLinear(135f, Grads.confirmed, size.width, size.height)) },
            Alignment.Center,
        ) { CardGlyph(Modifier.size(width = 15.dp, height = 11.dp)) }
        Column(Modifier.weight(1f)) {
            // The title is cut to one line with an ellipsis, as is every text line in these rows.
            Text(t.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = ts(13f, 600, lineHeight = 16.25f))
            // A too-short block shows the venue's minimum.
            if (t.short) {
                Text(
                    "Too short: at least ${Times.duration(t.minMinutes ?: 0)} here",
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = ts(11f, 600, color = Ink.danger),
                )
            } else {
                Text(
                    "${t.venueName} · ${t.court.name}",
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = ts(11f, 500, color = Ink.label2),
                )
            }
        }
        RowButton("Remove", onClick = onRemove)
    }
}

/** The sentence explaining a block that is shorter than its venue's minimum. */
fun shortLine(b: Basket.Block): String =
    "${b.venueName} books at least ${Times.duration(b.minMinutes ?: 0)} at a time: add to ${b.title}"

/** Something that goes away on Confirm, with how it goes. */
@Composable
internal fun DropRow(t: Basket.Drop, onKeep: () -> Unit) {
    // Same card layout as BlockRow; here the button is labelled "Keep it", because taking the drop
    // out of the basket means the thing is not removed.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Cells.dropTint)
                .border(1.dp, Cells.drop, RoundedCornerShape(8.dp)),
            Alignment.Center,
        ) { Icon(CbIcons.close, null, Modifier.size(11.dp), tint = Cells.drop) }
        Column(Modifier.weight(1f)) {
            Text(
                t.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = ts(13f, 600, lineHeight = 16.25f),
            )
            // A BOOKING drop has to be cancelled by the user on the venue's page; every other kind
            // is removed on Confirm.
            Text(
                if (t.kind == Basket.Drop.Kind.BOOKING) "${t.venueName} · you tap Cancel on the venue's page"
                else "${t.venueName} · removed on Confirm",
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = ts(11f, 500, color = Ink.label2),
            )
        }
        RowButton("Keep it", onClick = onKeep)
    }
}

/**
 * Sort key for the rows: the date string and the start value. Types other than the three basket
 * kinds get a fixed fallback pair.
 */
private fun Any.rowKey(): Pair<String, Int> = when (this) {
    is Basket.Block -> date to from
    is Basket.WaitBlock -> date to from
    is Basket.Drop -> date to from
    else -> "" to 0
}

/** A watched time that alerts when a court frees up. Tapping steps to the next repeat. */
@Composable
internal fun WaitRow(w: Basket.WaitBlock, onRepeat: (Basket.Repeat) -> Unit, onRemove: () -> Unit) {
    // A tap anywhere on the card asks the repeat for its next value given the wait's date and
    // passes it up through onRepeat; the row does not store the new repeat itself.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .clickable { onRepeat(w.repeat.next(w.date)) }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        BellSquare(26.dp)
        Column(Modifier.weight(1f)) {
            Text(w.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = ts(13f, 600, lineHeight = 16.25f))
            // The line rolls over when the repeat changes.
            AnimatedContent(
                targetState = "${w.venueName} · ${w.repeatLine()}",
                modifier = Modifier.clipToBounds(),
                transitionSpec = { rollOver() },
                contentAlignment = Alignment.CenterStart,
                label = "repeatLine",
            ) { line ->
                Text(
                    line,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = ts(11f, 500, color = Ink.label2),
                )
            }
        }
        // The chip sits between the text and the Remove button and animates on its own from the
        // same repeat value.
        RepeatTag(w.repeat)
        RowButton("Remove", onClick = onRemove)
    }
}

/** The alert mark: a rounded square in the alert gradient with a white bell, [size] across. */
@Composable
fun BellSquare(size: Dp = 28.dp) {
    // Inside drawBehind, this.size is the draw area, not the size parameter; the bell is half the
    // square, so 26 dp gives a 13 dp icon.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(8.dp))
            .drawBehind { drawRect(cssLinear(135f, Cells.alert, this.size.width, this.size.height)) },
        Alignment.Center,
    ) { Icon(CbIcons.bellCell, null, Modifier.size(size / 2), tint = Color.White) }
}

/** The sentence describing how a wait repeats. */
private fun Basket.WaitBlock.repeatLine(): String = when (repeat) {
    // A one-off wait mentions no dates.
    Basket.Repeat.ONCE -> "Alert me if a court frees up"
    Basket.Repeat.DAILY -> {
        // DAILY reads the last entry of dates, so dates must not be empty for a daily wait, or
        // last() throws.
        val last = dates.last()
        "Every day to ${IsoDates.weekdayShort(last)} ${IsoDates.dayOfMonth(last)} ${IsoDates.monthShort(last)}"
    }
    // WEEKLY names the weekday of the wait's own date, and the four-week span is fixed text.
    Basket.Repeat.WEEKLY -> "Every ${IsoDates.weekdayShort(date)} for 4 weeks"
}

/**
 * The repeat chip: white with a faint ring for a one-off wait, filled with the
 * alert gradient once it repeats. The fill, ring and padding animate together.
 */
@Composable
private fun RepeatTag(repeat: Basket.Repeat) {
    // on runs from 0 to 1 as the wait starts repeating and back when it returns to ONCE; it drives
    // the fill alpha, the ring alpha, the padding and the text colour together.
    val on by animateFloatAsState(
        if (repeat != Basket.Repeat.ONCE) 1f else 0f,
        tween(RepeatMs, easing = EaseMenu),
        label = "repeatOn",
    )
    // A 999 dp corner radius turns any chip height into a pill.
    val shape = RoundedCornerShape(999.dp)
    // The gradient is painted over the white background at alpha on, so halfway through (on = 0.5)
    // the chip is half white, half gradient, its ring is at half strength, and its side padding is
    // 8 dp (7 + 2 × 0.5).
    Box(
        Modifier.height(24.dp).clip(shape)
            .background(Color.White)
            .drawBehind { drawRect(cssLinear(135f, Cells.alert, size.width, size.height), alpha = on) }
            .border(1.dp, RepeatRing.copy(alpha = RepeatRing.alpha * (1f - on)), shape)
            .padding(horizontal = 7.dp + 2.dp * on),
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on the enum, so the label rolls only when the repeat kind changes, while the
        // colour eases through on.
        AnimatedContent(
            targetState = repeat,
            transitionSpec = { rollOver() },
            label = "repeatTag",
        ) { r ->
            Text(
                when (r) {
                    Basket.Repeat.ONCE -> "↻"
                    Basket.Repeat.DAILY -> "↻ Daily"
                    Basket.Repeat.WEEKLY -> "↻ Weekly"
                },
                maxLines = 1,
                style = ts(12f, 600, color = lerp(Ink.label3, Color.White, on), spacing = -0.01f),
            )
        }
    }
}

/**
 * The new content slides up from below while the old slides out the top, both
 * fading across; the size follows the same curve.
 */
private fun <S> AnimatedContentTransitionScope<S>.rollOver(): ContentTransform =
    slideInVertically(tween(RepeatMs, easing = EaseMenu)) { it } + fadeIn(tween(RepeatMs / 2, delayMillis = RepeatMs / 4)) togetherWith
        /**
         * Slide offsets are full heights: the new content enters from one height below and the old
         * leaves one height upward. The fade-out runs 0–160 ms while the fade-in runs 80–240 ms,
         * so the two overlap mid-slide.
         */
        slideOutVertically(tween(RepeatMs, easing = EaseMenu)) { -it } + fadeOut(tween(RepeatMs / 2)) using
        /**
         * clip = false lets the sliding content draw outside the resizing box, so callers that
         * need clipping add it themselves, as WaitRow does.
         */
        SizeTransform(clip = false) { _, _ -> tween(RepeatMs, easing = EaseMenu) }
