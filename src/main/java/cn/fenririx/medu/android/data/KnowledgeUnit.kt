/*
 * A new knowledge unit defaults to the Learning state, confidence 0.35 and a random UUID id.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

data class KnowledgeUnit(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val state: KnowledgeState = KnowledgeState.Learning,
    val confidence: Double = 0.35,
)
