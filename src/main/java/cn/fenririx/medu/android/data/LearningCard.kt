/*
 * Holds one study card as an immutable value: its id, optional project and concept links, content
 * in sections and branches, display hints and creation time.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

data class LearningCard(
    val id: String = UUID.randomUUID().toString(),
    val projectID: String? = null,
    val conceptIDs: List<String> = emptyList(),
    val schemaVersion: Int = 2,
    val title: String,
    val summary: String,
    val format: LearningCardFormat = LearningCardFormat.MindMap,
    val knowledgeType: KnowledgeType = KnowledgeType.Concept,
    val sections: List<LearningCardSection> = emptyList(),
    val branches: List<LearningCardBranch> = emptyList(),
    val layout: CardLayout? = null,
    val renderHints: Map<String, String> = emptyMap(),
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Gives at most the first 140 characters of summary; a shorter summary comes back whole.
     */
    val shortSummary: String
        get() = summary.take(140)
}
