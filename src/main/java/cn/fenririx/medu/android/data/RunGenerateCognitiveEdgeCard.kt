/*
 * Requests a relationship card for a cognitive edge and hands it to
 * GenerateCognitiveEdgeCardUpdate. That update links the card to the edge, or generates a card
 * locally when there isn't one.
 */
package cn.fenririx.medu.android.data

internal suspend fun MeduRepository.runGenerateCognitiveEdgeCard(
    snapshot: LearningProject?,
    source: CognitiveNode?,
    target: CognitiveNode?,
    projectId: String,
    mapId: String,
    edgeId: String,
    language: AppLanguage
) {
    // The model is asked only when the snapshot and both endpoint nodes are present. Otherwise
    // remoteCard is null and CognitiveMapEditor builds the card. If mapId matches no map in the
    // snapshot, the map kind defaults to Tree.
    val remoteCard =
        if (snapshot != null && source != null && target != null)
            requestAiLearningCard(
                project = snapshot,
                request = MeduRepository.LearningCardRequest.Relationship(
                    source = source.title,
                    target = target.title,
                    mapKind = snapshot.cognitiveMaps
                        .firstOrNull { it.id == mapId }
                        ?.kind ?: KnowledgeMapKind.Tree
                ),
                preferredFormat = null
            )
        else null
    mutateProject(
        projectId,
        GenerateCognitiveEdgeCardUpdate(
            remoteCard,
            mapId,
            edgeId,
            language
        )
    )
}
