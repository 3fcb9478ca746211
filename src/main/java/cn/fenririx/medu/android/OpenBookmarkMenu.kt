/*
 * Callback that opens the bookmark menu by setting its shared visibility flag to true.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

private class OpenBookmarkMenu(private val showBookmarkMenu: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        showBookmarkMenu.value = true
    }
}
