/*
 * Callback that sets the shared flag showing the create-folder UI, and it never clears that flag.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

internal class ShowCreateFolderAction(
    private val showCreateFolder: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCreateFolder.value = true
    }
}
