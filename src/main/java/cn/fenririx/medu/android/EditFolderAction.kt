package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.WorkspaceFolder

/**
 * Callback that marks this folder as the one being edited.
 */
private class EditFolderAction(
    private val folder: WorkspaceFolder,
    private val editingFolderId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The state is a non-null String, so this only stores the folder's id.
        editingFolderId.value = folder.id
    }
}
