/*
 * Pairs the sources and chunks returned together by KnowledgeMemoryEngine.index.
 */
package cn.fenririx.medu.android.data

data class KnowledgeMemoryIndex(
    val sources: List<KnowledgeMemorySource>,
    val chunks: List<KnowledgeMemoryChunk>,
)
