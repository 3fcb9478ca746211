/*
 * Adds a mind map built from a card to a project and saves that card, preferring the card returned
 * by the AI when there is one.
 */
package cn.fenririx.medu.android.data

internal class MapFromCardProjectTransform(
    private val remoteCard: LearningCard?,
    private val card: LearningCard,
    private val projectId: String,
    private val language: AppLanguage,
    private val repository: MeduRepository
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        // A null remote card falls back to the card passed in, so a map is built either way.
        val source = remoteCard ?: card
        val graph = CognitiveMapEditor.createMapFromCard(projectId, source, language, projectTitle = project.title)
        val savedCards = with(repository) { project.savedCards.withCardIfMissing(source) }
        // The new map, nodes and edges go before the existing ones, so the newest map comes first.
        return project.copy(
            cognitiveMaps = listOf(graph.map) + project.cognitiveMaps,
            cognitiveNodes = graph.nodes + project.cognitiveNodes,
            cognitiveEdges = graph.edges + project.cognitiveEdges,
            savedCards = savedCards,
            updatedAt = System.currentTimeMillis()
        )
    }
}
