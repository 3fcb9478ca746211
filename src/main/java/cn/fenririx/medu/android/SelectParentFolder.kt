/*
 * Callback that moves the view model's selection to the current folder's parent.
 */
package cn.fenririx.medu.android

import cn.fenririx.medu.android.data.WorkspaceFolder
import cn.fenririx.medu.android.ui.MeduRootViewModel

internal class SelectParentFolder(
    private val viewModel: MeduRootViewModel,
    private val currentFolder: WorkspaceFolder,
) : () -> Unit {
    override fun invoke() {
        // The parent comes from the folder captured at construction and is not looked up again
        // when the callback runs.
        viewModel.selectFolder(currentFolder.parentId)
    }
}
