/*
 * Callback that moves the pager back one page from a captured index, stopping at 0, so index 0
 * stays 0.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

private class GoToPreviousPage(
    private val safePageIndex: Int,
    private val pageIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        pageIndex.value = (safePageIndex - 1).coerceAtLeast(0)
    }
}
