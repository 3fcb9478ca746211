/*
 * Applies an edge card to a project. With no remote card, CognitiveMapEditor generates one for the
 * edge. Otherwise the remote card is put first in the saved cards and its id is linked onto the
 * edge whose id matches.
 */
package cn.fenririx.medu.android.data

internal class GenerateCognitiveEdgeCardUpdate(
    private val remoteCard: LearningCard?,
    private val mapId: String,
    private val edgeId: String,
    private val language: AppLanguage
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        val remoteCard = remoteCard
        if (remoteCard == null) {
            return CognitiveMapEditor.generateKnowledgeCardForEdge(
                project = project,
                mapId = mapId,
                edgeId = edgeId,
                language = language
            )
        }

        val cardId = remoteCard.id
        val newCards = listOf(remoteCard) + project.savedCards
        // Only the edge with a matching id changes. distinct() keeps an already linked card from
        // being listed twice, so [a, c] plus c stays [a, c].
        val newEdges = project.cognitiveEdges.map { edge ->
            if (edge.id != edgeId) edge
            else edge.copy(
                linkedCardIds = (edge.linkedCardIds + cardId).distinct()
            )
        }

        return project.copy(
            savedCards = newCards,
            cognitiveEdges = newEdges,
            updatedAt = System.currentTimeMillis()
        )
    }
}
