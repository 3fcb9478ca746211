/*
 * Returns pager progress as (index + 1) / page count, so index 2 of 5 pages gives 0.6, and an
 * empty list divides by 1 instead of 0.
 */
package cn.fenririx.medu.android

import cn.fenririx.medu.android.data.KnowledgeCardBookPage

private class PageProgress(
    private val safePageIndex: Int,
    private val pages: List<KnowledgeCardBookPage>,
) : () -> Float {
    override fun invoke(): Float {
        return (safePageIndex + 1).toFloat() / pages.size.coerceAtLeast(1)
    }
}
