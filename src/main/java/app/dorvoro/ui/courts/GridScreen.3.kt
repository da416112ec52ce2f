/*
 * Draws the courts grid's header row of dates, one equal-width column per entry in the state's
 * date list, each showing weekday, day of month and month. Days before today, or not on sale, are
 * drawn in the dimmer label colour. Only on-sale days react to taps, and only when a callback is
 * given. A small brand-coloured dot marks the selected venue's next on-sale date.
 */
package app.dorvoro.ui.courts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import app.dorvoro.domain.IsoDates
import app.dorvoro.ui.theme.Brand
import app.dorvoro.ui.theme.Ink
import app.dorvoro.ui.ts

@Composable
private fun Days(state: CourtsUiState, modifier: Modifier, onDay: ((String) -> Unit)?) {
    // With no venue selected, next stays null, so no column gets the dot.
    val next = state.venue?.let { state.nextOnSale(it.id) }
    Row(modifier.fillMaxWidth().padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Bottom) {
        state.dates.forEach { d ->
            val future = d >= state.today
            // A past day is never treated as on sale, even if state.onSale would accept it.
            val onSale = future && state.onSale(d)
            val color = if (onSale) Ink.label else Ink.label3
            Column(Modifier.weight(1f)
                // Dot below the venue's next on-sale date
                .then(if (d == next) Modifier.drawBehind {
                    // The dot's centre sits 4.5dp below the column's bottom edge and its radius is
                    // 2.5dp, so it spans from 2dp to 7dp below the text.
                    drawCircle(Brand, 2.5.dp.toPx(), Offset(size.width / 2, size.height + 4.5f.dp.toPx()))
                } else Modifier)
                .then(if (onSale && onDay != null) Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() }, indication = null
                ) { onDay(d) } else Modifier),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text(IsoDates.weekdayShort(d).uppercase(), maxLines = 1,
                    style = ts(8.5f, 600, color, tracking = 0.02f, lineHeight = 10f))
                Spacer(Modifier.height(1.dp))
                Text("${IsoDates.dayOfMonth(d)}", maxLines = 1,
                    style = ts(12f, 600, color, tracking = -0.02f, lineHeight = 13f))
                Text(IsoDates.monthShort(d), maxLines = 1,
                    style = ts(8.5f, 500, color, tracking = 0.02f, lineHeight = 10f))
            }
        }
    }
}
