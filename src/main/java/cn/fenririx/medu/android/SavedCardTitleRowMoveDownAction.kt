/*
 * Click handler that first closes the reorder menu by clearing its shared flag, then runs the
 * supplied moveDown callback.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

internal class SavedCardTitleRowMoveDownAction(
    private val moveDown: () -> Unit,
    private val reorderMenuOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        reorderMenuOpen.value = false
        moveDown()
    }
}
