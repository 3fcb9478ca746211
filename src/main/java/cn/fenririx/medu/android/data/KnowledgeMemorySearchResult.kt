/*
 * Pairs a matched chunk with its optional source and search score for display.
 */
package cn.fenririx.medu.android.data

data class KnowledgeMemorySearchResult(
    val chunk: KnowledgeMemoryChunk,
    val source: KnowledgeMemorySource?,
    val score: Double,
) {
    val sourceName: String
        get() = source?.name ?: chunk.sourceName

    /**
     * A blank location gives "[Name]"; otherwise "[Name · location]". Name is the source's name,
     * or the chunk's own when the source is null.
     */
    val citation: String
        get() = if (chunk.location.isBlank()) "[$sourceName]" else "[$sourceName · ${chunk.location}]"

    val excerpt: String
        get() = chunk.text
}
