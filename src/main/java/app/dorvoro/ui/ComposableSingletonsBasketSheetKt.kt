package app.dorvoro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.style.TextOverflow

import app.dorvoro.ui.theme.Ink

internal object `ComposableSingletons$BasketSheetKt` {
  /**
   * The String parameter is the current target state of an AnimatedContent; each distinct line
   * gets its own transition content.
   */
  internal val `lambda$1472433138`: Function4<AnimatedContentScope, String, Composer, Int, Unit> =
      composableLambdaInstance(
          1472433138, false) { it: AnimatedContentScope, line: String, composer: Composer, changed: Int ->
    sourceInformation(composer, "CN(line)237@11467L92:BasketSheet.kt#gm3lrb")
    if (isTraceInProgress()) {
      traceEventStart(
          1472433138, changed, -1, "app.dorvoro.ui.ComposableSingletons${'$'}BasketSheetKt.lambda${'$'}1472433138.<anonymous> (BasketSheet.kt:237)")
    }
    // maxLines 1 with Ellipsis keeps the row at one line height; long text is cut with an ellipsis
    // rather than wrapping.
    Text(line, style = ts(11f, 500, Ink.label2),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  } as Function4<AnimatedContentScope, String, Composer, Int, Unit>
}
