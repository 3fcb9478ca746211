/*
 * Applies a node card to a project. Without a remote card, CognitiveMapEditor generates one for
 * the node. Otherwise the remote card is tagged with the node's project context and attached under
 * that node in the map.
 */
package cn.fenririx.medu.android.data

internal class GenerateCognitiveNodeCardUpdate(
    private val remoteCard: LearningCard?,
    private val mapId: String,
    private val nodeId: String,
    private val language: AppLanguage,
    private val projectId: String,
    private val node: CognitiveNode?
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        val remoteCard = remoteCard
        if (remoteCard == null) {
            return CognitiveMapEditor.generateKnowledgeCardForNode(
                project = project,
                mapId = mapId,
                nodeId = nodeId,
                language = language
            )
        }

        val withContext = remoteCard.withProjectContext(
            projectId,
            "cognitiveNode",
            node?.title.orEmpty(),
            listOfNotNull(node?.title, node?.summary)
        )

        return CognitiveMapEditor.addCardToMapNode(
            project = project,
            mapId = mapId,
            card = withContext,
            parentId = nodeId
        )
    }
}
