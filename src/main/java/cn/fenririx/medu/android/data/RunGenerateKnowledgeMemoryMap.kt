/*
 * Asks the model for a mind-map card built from a source-memory chunk. It then commits
 * GenerateKnowledgeMemoryMapUpdate, which turns that card into a new cognitive map.
 */
package cn.fenririx.medu.android.data

internal suspend fun MeduRepository.runGenerateKnowledgeMemoryMap(
    snapshot: LearningProject?,
    projectId: String,
    chunkId: String,
    language: AppLanguage
) {
    // The card stays null when there is no snapshot or the chunk has no memory result. In that
    // case the update seeds a card locally after looking the chunk up again in the current
    // project.
    val card =
        snapshot?.let { project ->
            project.memoryResult(chunkId)?.let { result ->
                requestAiLearningCard(
                    project = project,
                    request = MeduRepository.LearningCardRequest.Material(
                        result.chunk.sourceName,
                        result.excerpt
                    ),
                    preferredFormat =
                        LearningCardFormat.MindMap
                )
            }
        }
    mutateProject(
        projectId,
        GenerateKnowledgeMemoryMapUpdate(
            this,
            chunkId,
            card,
            language,
            projectId
        )
    )
}
