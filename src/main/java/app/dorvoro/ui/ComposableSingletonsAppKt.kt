package app.dorvoro.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Holds lambdas that capture nothing, so one shared instance serves every composition instead of a
 * new one per recomposition.
 */
internal object `ComposableSingletons$AppKt` {
  /**
   * The number in the name doubles as the group key; renaming or changing the key changes group
   * identity and discards remembered state below it.
   */
  internal val `lambda$-648851297`: Function3<AnimatedVisibilityScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -648851297, false) { it: AnimatedVisibilityScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C71@3094L14:App.kt#gm3lrb")
    if (isTraceInProgress()) {
      traceEventStart(
          -648851297, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}AppKt.lambda${'$'}-648851297.<anonymous> (App.kt:71)")
    }
    // Takes no parameters and reads nothing from the scope, so this runs without a skip check on
    // each invocation.
    LaunchScreen()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  } as Function3<AnimatedVisibilityScope, Composer, Int, Unit>
}
