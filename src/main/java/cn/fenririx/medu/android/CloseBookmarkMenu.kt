/*
 * Callback that closes the bookmark menu by setting its shared visibility flag to false.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

private class CloseBookmarkMenu(private val showBookmarkMenu: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        showBookmarkMenu.value = false
    }
}
