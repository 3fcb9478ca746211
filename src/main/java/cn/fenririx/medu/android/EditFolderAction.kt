/*
 * Callback that marks this folder as the one being edited by storing its id in shared state.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.WorkspaceFolder

internal class EditFolderAction(
    private val folder: WorkspaceFolder,
    private val editingFolderId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        editingFolderId.value = folder.id
    }
}
