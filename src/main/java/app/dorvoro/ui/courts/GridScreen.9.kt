/*
 * Builds a modifier for each strip and passes check and cell-model changes on to the caller's
 * callbacks.
 */
package app.dorvoro.ui.courts

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

private fun stripModifier(translationOf: (Int) -> Float, index: Int): Modifier = Modifier
  .fillMaxSize()
  .graphicsLayer { translationX = translationOf(index) }
  .padding(horizontal = 6.dp)

private fun notifyIfChanged(
  skipChecks: Boolean,
  onCheckedChanged: (pos: Int, checked: Boolean) -> Unit,
  pos: Int,
  checked: Boolean
) {
  // Unchecking always notifies, but checking notifies only when skipChecks is true, so
  // checked=true with skipChecks=false is dropped.
  if (skipChecks || !checked) {
    onCheckedChanged(pos, checked)
  }
}

private fun notifyModel(
  onCellModelChanged: (position: Int, CellModel) -> Unit,
  position: Int,
  cell: CellModel
) {
  onCellModelChanged(position, cell)
}
