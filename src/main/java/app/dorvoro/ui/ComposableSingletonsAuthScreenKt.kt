package app.dorvoro.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import app.dorvoro.R

internal object `ComposableSingletons$AuthScreenKt` {
  internal val `lambda$341922152`: Function3<BoxScope, Composer, Int, Unit> =
      composableLambdaInstance(
          341922152, false) { it: BoxScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C108@5116L32,108@5110L97:AuthScreen.kt#gm3lrb")
    // Bits 1..2 of changed describe the scope argument: 0 means unknown, so it is compared here;
    // 0b0100 means changed, 0b0010 means same.
    var changed = changed
    // Compares the receiver only when the caller did not already report its stability, which
    // avoids a second equality check.
    if (changed and 0b0110 == 0) changed = changed or if (composer.changed(it)) 0b0100 else 0b0010
    // Skips only when the scope is known unchanged (0b0010) and bit 4 is clear; the low bit forces
    // execution regardless.
    if (composer.shouldExecute(changed and 0b0001_0011 != 0b0001_0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
            341922152, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}AuthScreenKt.lambda${'$'}341922152.<anonymous> (AuthScreen.kt:108)")
      }
      // Alignment.Center needs BoxScope, hence run on the receiver; the null content description
      // keeps the logo out of accessibility announcements.
      Image(painterResource(R.drawable.logo), null,
          it.run { Modifier.align(Alignment.Center) }.size(SPLASH_LOGO))
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Reuses the previously emitted group so the image is not rebuilt when nothing changed.
      composer.skipToGroupEnd()
    }
  } as Function3<BoxScope, Composer, Int, Unit>
}
