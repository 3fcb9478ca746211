/*
 * Callback that writes a chosen page index straight into the shared pager state, without clamping.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

private class UpdatePageIndex(private val pageIndex: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(index: Int) {
        pageIndex.value = index
    }
}
