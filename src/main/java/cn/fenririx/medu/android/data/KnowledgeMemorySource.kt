/*
 * Describes one source imported into a project. By default it gets a random UUID id, the current
 * import time, the Textbook kind and no chunk ids.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

data class KnowledgeMemorySource(
    val id: String = UUID.randomUUID().toString(),
    val projectId: String,
    val name: String,
    val kind: KnowledgeMemorySourceKind = KnowledgeMemorySourceKind.Textbook,
    val importedAt: Long = System.currentTimeMillis(),
    val chunkIds: List<String> = emptyList(),
    val originalCharacterCount: Int = 0,
)
