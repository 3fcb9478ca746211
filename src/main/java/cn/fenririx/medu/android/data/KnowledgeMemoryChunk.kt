/*
 * One text excerpt from a project source, with its location and keywords; id and createdAt default
 * to a random UUID and the current epoch millis.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

data class KnowledgeMemoryChunk(
    val id: String = UUID.randomUUID().toString(),
    val projectId: String,
    val sourceId: String,
    val sourceName: String,
    val location: String,
    val text: String,
    val keywords: List<String> = emptyList(),
    val createdAt: Long = System.currentTimeMillis()
)
