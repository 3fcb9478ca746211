/*
 * Reorders one parent node's children inside a single cognitive map and writes the resulting map
 * and nodes back into the project.
 */
package cn.fenririx.medu.android.data

internal class ReorderChildNodesUpdate(
    private val parentNodeId: String,
    private val childNodeIds: List<String>,
    private val mapId: String
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        // The graph holds the map and only the nodes whose mapId matches. If no map has that id,
        // the project is returned untouched.
        val graph = project.cognitiveMaps.firstOrNull { it.id == mapId }?.let { map ->
            CognitiveGraph(map, project.cognitiveNodes.filter { it.mapId == mapId })
        } ?: return project
        val reordered = CognitiveMapEditor.reorderChildNodes(graph, parentNodeId, childNodeIds)
        // A reorder that yields an equal graph leaves the project as it was, so updatedAt is not
        // bumped.
        if (reordered == graph) return project
        return project.copy(
            updatedAt = System.currentTimeMillis(),
            cognitiveMaps = project.cognitiveMaps.map { if (it.id == mapId) reordered.map else it },
            cognitiveNodes = project.cognitiveNodes.filterNot { it.mapId == mapId } + reordered.nodes
        )
    }
}
