/*
 * Edits one node through CognitiveMapEditor. The map and its nodes are wrapped in a
 * CognitiveGraph, the editor applies the title, summary and date label, and the returned map and
 * nodes replace the old ones, with this map's nodes moved after those of other maps. An unknown
 * map returns the project unchanged, timestamp included.
 */
package cn.fenririx.medu.android.data

internal class UpdateNodeProject(
    private val nodeId: String,
    private val title: String,
    private val summary: String,
    private val timelineDateLabel: String,
    private val mapId: String
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        val map = project.cognitiveMaps.find { it.id == mapId } ?: return project
        val nodes = project.cognitiveNodes.filter { it.mapId == mapId }
        val graph = CognitiveGraph(map = map, nodes = nodes)
        val updatedGraph = CognitiveMapEditor.updateNode(
            graph = graph,
            nodeId = nodeId,
            title = title,
            summary = summary,
            timelineDateLabel = timelineDateLabel
        )
        return project.copy(
            updatedAt = System.currentTimeMillis(),
            cognitiveMaps = project.cognitiveMaps.map { item ->
                if (item.id == mapId) updatedGraph.map else item
            },
            cognitiveNodes = project.cognitiveNodes.filterNot { it.mapId == mapId } + updatedGraph.nodes
        )
    }
}
