package app.dorvoro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.dorvoro.ui.theme.CbIcons
import app.dorvoro.ui.theme.Ink

/**
 * Holds the fixed slot contents for Pages; each entry depends on nothing captured, so sharing one
 * instance is valid.
 */
internal object `ComposableSingletons$PagesKt` {
  internal val `lambda$1098390900`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          1098390900, false) { it: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C119@5223L44:Pages.kt#gm3lrb")
    // Copied so the stability bits for the scope can be filled in locally before the skip test.
    var changed = changed
    // weight below reads the RowScope receiver, so the scope is compared when the caller left its
    // bits unknown.
    if (changed and 0b0110 == 0) changed = changed or if (composer.changed(it)) 0b0100 else 0b0010
    // Bits 0b0001_0011 cover scope stability and force; only unchanged scope with no force skips.
    if (composer.shouldExecute(changed and 0b0001_0011 != 0b0001_0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            1098390900, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}PagesKt.lambda${'$'}1098390900.<anonymous> (Pages.kt:119)")
      }
      // weight(1f) lets the title take all space left in the row after fixed-size siblings.
      HeaderTitle("Bookings",
          it.run { Modifier.weight(1f) },
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1861093616`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          -1861093616, false) { it: Composer, changed: Int ->
    sourceInformation(it, "C217@10706L232:Pages.kt#gm3lrb")
    // No parameters; skip unless forced.
    if (it.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -1861093616, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}PagesKt.lambda${'$'}-1861093616.<anonymous> (Pages.kt:217)")
      }
      // A 28dp square clipped to 8dp corners; clip comes before background so the fill follows the
      // rounded shape.
      Box(
          Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(Ink.fill1),
          contentAlignment = Alignment.Center) {
        // Icon is 14dp, half the box, centered by contentAlignment; null description marks it as
        // decorative.
        Icon(CbIcons.lock, null,
            Modifier.size(14.dp),
            tint = Ink.label2)
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$1264330380`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          1264330380, false) { it: Composer, changed: Int ->
    sourceInformation(it, "C:Pages.kt#gm3lrb")
    // Empty slot: the skip test and trace markers still keep its group balanced.
    if (it.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            1264330380, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}PagesKt.lambda${'$'}1264330380.<anonymous> (Pages.kt:223)")
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$764026358`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(764026358, false) { it: Composer, changed: Int ->
    sourceInformation(it, "C351@16888L12:Pages.kt#gm3lrb")
    // BellSquare takes no arguments, so the cached group is reused whenever the pass is not
    // forced.
    if (it.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            764026358, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}PagesKt.lambda${'$'}764026358.<anonymous> (Pages.kt:351)")
      }
      BellSquare()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$1989655656`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          1989655656, false) { it: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C472@22297L34:Pages.kt#gm3lrb")
    // Row-scoped label slot; skipped when its unused receiver is reported unchanged and the pass
    // is not forced.
    if (composer.shouldExecute(changed and 0b0001_0001 != 0b0001_0000, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            1989655656, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}PagesKt.lambda${'$'}1989655656.<anonymous> (Pages.kt:472)")
      }
      // Ink.danger marks the destructive choice apart from the neutral Keep label.
      Text("Delete", color = Ink.danger)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1299824166`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          1299824166, false) { it: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C473@22411L12:Pages.kt#gm3lrb")
    // Same skip rule; the constant label never needs re-emitting unless forced.
    if (composer.shouldExecute(changed and 0b0001_0001 != 0b0001_0000, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            1299824166, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}PagesKt.lambda${'$'}1299824166.<anonymous> (Pages.kt:473)")
      }
      // Neutral choice that leaves the account untouched.
      Text("Keep")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1247168001`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          1247168001, false) { it: Composer, changed: Int ->
    sourceInformation(it, "C470@21927L28:Pages.kt#gm3lrb")
    // Title for the account deletion dialog; constant, so skipping is always equivalent.
    if (it.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            1247168001, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}PagesKt.lambda${'$'}1247168001.<anonymous> (Pages.kt:470)")
      }
      Text("Delete your account?")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$902252256`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          902252256, false) { it: Composer, changed: Int ->
    sourceInformation(it, "C471@21980L227:Pages.kt#gm3lrb")
    // Body slot; a forced pass re-emits the same text.
    if (it.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            902252256, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}PagesKt.lambda${'$'}902252256.<anonymous> (Pages.kt:471)")
      }
      // States the delete scope: server data and on-device calendar events and sign-in go, venue
      // bookings stay, and sign-in is needed to confirm.
      Text(
          "Your saved venues, bookings and sign-in are removed for good, " +
              "and so are the app's calendar events and venue sign-in on this " +
              "phone. Bookings already made at venues are not cancelled. " +
              "You'll sign in once more to confirm.")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$2006299833`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          2006299833, false) { it: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C480@22638L10:Pages.kt#gm3lrb")
    // Single acknowledgement label; skipped unless forced or the receiver is not marked unchanged.
    if (composer.shouldExecute(changed and 0b0001_0001 != 0b0001_0000, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            2006299833, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}PagesKt.lambda${'$'}2006299833.<anonymous> (Pages.kt:480)")
      }
      Text("OK")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Empty-state content for the venues card, placed in a ColumnScope so title and hint stack
   * vertically.
   */
  internal val `lambda$1065538701`: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(
          1065538701, false) { it: ColumnScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C515@23723L24,516@23760L67:Pages.kt#gm3lrb")
    // Both children are constant, so the whole column body can be reused when not forced.
    if (composer.shouldExecute(changed and 0b0001_0001 != 0b0001_0000, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            1065538701, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}PagesKt.lambda${'$'}1065538701.<anonymous> (Pages.kt:515)")
      }
      // CardTitle precedes the hint so the heading reads first in the column.
      CardTitle("Your venues")
      // Muted style via Ink.label2 at 13f and 400 marks this as secondary hint text under the
      // title.
      Text("None yet. Find one below.", style = ts(13f, 400, Ink.label2))
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<ColumnScope, Composer, Int, Unit>
}
