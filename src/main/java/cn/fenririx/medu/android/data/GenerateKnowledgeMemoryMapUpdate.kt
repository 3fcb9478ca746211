/*
 * Builds a cognitive map from one source-memory chunk and adds it to a project. It looks up the
 * chunk's memory result through the repository and uses the remote card or a locally seeded one.
 * It reuses a saved card from the same source chunk if there is one, derives a map from the card,
 * and puts the map, its nodes and its edges in front of the existing ones, along with an assistant
 * chat note.
 */
package cn.fenririx.medu.android.data

internal class GenerateKnowledgeMemoryMapUpdate(
    private val repository: MeduRepository,
    private val chunkId: String,
    private val remoteCard: LearningCard?,
    private val language: AppLanguage,
    private val projectId: String
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        // If the chunk has no memory result in this project, the project is returned unchanged and
        // nothing is created.
        val result =
            with(repository) { project.memoryResult(chunkId) }
                ?: return project
        val sourceCard =
            remoteCard ?: KnowledgeMemoryEngine.cardSeed(
                result,
                language
            )
        val sourceChunkId =
            sourceCard.renderHints["sourceChunkID"]
        // A saved card with a matching sourceChunkID hint is reused as is, so repeated runs on one
        // chunk don't stack duplicate cards. If the hint is missing, no lookup happens.
        val existing =
            sourceChunkId?.let { sourceId ->
                project.savedCards.firstOrNull {
                    it.renderHints["sourceChunkID"] == sourceId
                }
            }
        val card =
            existing
                ?: sourceCard.withProjectContext(
                    projectId,
                    "textbook",
                    result.excerpt,
                    listOf(result.chunk.sourceName, result.excerpt)
                )
        val map =
            CognitiveMapEditor.createMapFromCard(
                projectId = projectId,
                card = card,
                language = language,
                projectTitle = project.title
            )
        val updatedCards =
            with(repository) {
                project.savedCards.withCardIfMissing(card)
            }

        return project.copy(
            savedCards = updatedCards,
            cognitiveMaps = listOf(map.map) + project.cognitiveMaps,
            cognitiveNodes = map.nodes + project.cognitiveNodes,
            cognitiveEdges = map.edges + project.cognitiveEdges,
            messages = project.messages +
                ChatMessage(
                    role = ChatRole.Assistant,
                    content = language.text("已从资料记忆生成图谱：${map.map.title}", "Created a map from source memory: ${map.map.title}")
                ),
            updatedAt = System.currentTimeMillis()
        )
    }
}
