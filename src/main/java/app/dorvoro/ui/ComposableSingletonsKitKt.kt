package app.dorvoro.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * This single lambda emits nothing between its trace markers.
 */
internal object `ComposableSingletons$KitKt` {
  internal val `lambda$-383408003`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -383408003, false) { it: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C:Kit.kt#gm3lrb")
    // The skip test still runs so the group stays balanced even with an empty body.
    if (composer.shouldExecute(changed and 0b0001_0001 != 0b0001_0000, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -383408003, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}KitKt.lambda${'$'}-383408003.<anonymous> (Kit.kt:144)")
      }
      // traceEventEnd must pair with traceEventStart above; both check tracing separately, so one
      // could fire without the other if tracing toggles mid-call.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping an empty group costs the same as running it; the branch keeps the group structure
      // consistent.
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>
}
