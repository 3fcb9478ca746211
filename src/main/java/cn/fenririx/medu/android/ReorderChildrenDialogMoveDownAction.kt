package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.CognitiveNode

/**
 * Swaps the child at index with the one below it. index must be in 0..size-2, or add throws.
 */
internal class ReorderChildrenDialogMoveDownAction(
    private val draftChildren: MutableState<List<CognitiveNode>>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        // Moves the child at index one position further down the list.
        val items = draftChildren.value.toMutableList()
        // Example: [A, B, C] with index 0 becomes [B, C] here, then [B, A, C] after the add.
        val moved = items.removeAt(index)
        items.add(index + 1, moved)
        // Assigns a new list rather than mutating in place, so the state holder sees a changed
        // value.
        draftChildren.value = items
    }
}
