package app.dorvoro.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import app.dorvoro.ui.theme.brand

/**
 * Each lambda is a fixed slot content for notification prompts; none reads state, so all may skip
 * when unforced.
 */
internal object `ComposableSingletons$NotificationsKt` {
  internal val `lambda$1428319171`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          1428319171, false) { it: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C142@6022L45:Notifications.kt#gm3lrb")
    // Bit 4 reports the unused RowScope as unchanged; with the force bit clear the body is
    // skipped.
    if (composer.shouldExecute(changed and 0b0001_0001 != 0b0001_0000, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            1428319171, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}NotificationsKt.lambda${'$'}1428319171.<anonymous> (Notifications.kt:142)")
      }
      // Sizes and weights go through ts with 13f and 700, and color brand, unlike the plain
      // default-styled labels nearby.
      Text("Settings", style = ts(13f, 700, brand))
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-2106466260`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -2106466260, false) { it: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C200@8571L16:Notifications.kt#gm3lrb")
    // Same skip rule as the other row slots: unchanged receiver plus no forced pass.
    if (composer.shouldExecute(changed and 0b0001_0001 != 0b0001_0000, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -2106466260, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}NotificationsKt.lambda${'$'}-2106466260.<anonymous> (Notifications.kt:200)")
      }
      // Confirming label of the permission prompt's primary action.
      Text("Continue")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$57150314`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          57150314, false) { it: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C202@8686L15:Notifications.kt#gm3lrb")
    // Skip check for the dismiss label; the constant body makes reuse always equivalent.
    if (composer.shouldExecute(changed and 0b0001_0001 != 0b0001_0000, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            57150314, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}NotificationsKt.lambda${'$'}57150314.<anonymous> (Notifications.kt:202)")
      }
      // Declining label; its action lives with the caller, not here.
      Text("Not now")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Title slot with no receiver; only the two low bits of changed decide skipping.
   */
  internal val `lambda$1015175941`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          1015175941, false) { it: Composer, changed: Int ->
    sourceInformation(it, "C189@7986L35:Notifications.kt#gm3lrb")
    // 0b0010 means neither forced nor invalid, so the prior title is kept.
    if (it.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            1015175941, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}NotificationsKt.lambda${'$'}1015175941.<anonymous> (Notifications.kt:189)")
      }
      Text("Hear when a court frees up?")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  /**
   * Body slot paired with the title above; it also ignores inputs.
   */
  internal val `lambda$2096984228`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          2096984228, false) { it: Composer, changed: Int ->
    sourceInformation(it, "C191@8062L225:Notifications.kt#gm3lrb")
    // Same rule; a forced pass via the low bit always re-emits the text.
    if (it.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            2096984228, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}NotificationsKt.lambda${'$'}2096984228.<anonymous> (Notifications.kt:191)")
      }
      // Concatenation of literals is folded into one constant string, so there is no runtime cost
      // on recomposition.
      Text(
          "court:scout watches your alerts and tells you the moment a " +
              "court is free, and reminds you about courts you've " +
              "booked. Allow notifications to hear it.")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>
}
