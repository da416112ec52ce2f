package app.dorvoro.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$CalendarCardKt` {
  internal val `lambda$1104160394`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          1104160394, false) { it: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C161@7330L14:CalendarCard.kt#gm3lrb")
    // Bit 4 covers the RowScope receiver, which is not compared; skipping needs it reported as
    // unchanged and the force bit clear.
    if (composer.shouldExecute(changed and 0b0001_0001 != 0b0001_0000, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            1104160394, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}CalendarCardKt.lambda${'$'}1104160394.<anonymous> (CalendarCard.kt:161)")
      }
      // Label for a row-scoped slot such as a button, so it sits inside a RowScope.
      Text("Cancel")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping keeps the emitted text as is; it holds only a constant, so output cannot differ.
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * No receiver here, so only the low two bits of changed matter.
   */
  internal val `lambda$-2005226333`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          -2005226333, false) { it: Composer, changed: Int ->
    sourceInformation(it, "C147@6559L23:CalendarCard.kt#gm3lrb")
    // 0b0010 in the low two bits means no forced recomposition, allowing a skip.
    if (it.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -2005226333, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}CalendarCardKt.lambda${'$'}-2005226333.<anonymous> (CalendarCard.kt:147)")
      }
      // Constant title text; its content never depends on inputs.
      Text("Add bookings to")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>
}
