/*
 * Deletes the folder through the view model by its id, then clears the deleting-folder id by
 * setting it to null.
 */
package cn.fenririx.medu.android

import cn.fenririx.medu.android.data.WorkspaceFolder
import cn.fenririx.medu.android.ui.MeduRootViewModel

internal fun deleteFolderFromDrawer(
    folder: WorkspaceFolder,
    viewModel: MeduRootViewModel,
    setDeletingFolderId: (String?) -> Unit
) {
    viewModel.deleteFolder(folder.id)
    setDeletingFolderId(null)
}
