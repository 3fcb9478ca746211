/*
 * Callback that moves the pager one page forward from an index captured at construction, never
 * past the last page.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.KnowledgeCardBookPage

private class GoToNextPage(
    private val safePageIndex: Int,
    private val pages: List<KnowledgeCardBookPage>,
    private val pageIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // With 5 pages, index 4 + 1 is clamped back to lastIndex 4.
        pageIndex.value = (safePageIndex + 1).coerceAtMost(pages.lastIndex)
    }
}
