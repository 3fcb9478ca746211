/*
 * Moves one node on a map's canvas. It gathers the map and its nodes into a CognitiveGraph and
 * lets CognitiveGraphLayoutEngine set the position. It then stores the returned map and puts the
 * returned nodes after those of other maps. A missing map leaves the project untouched, timestamp
 * included.
 */
package cn.fenririx.medu.android.data

internal class UpdateNodeCanvasPositionProject(
    private val nodeId: String,
    private val x: Float,
    private val y: Float,
    private val mapId: String
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        val map = project.cognitiveMaps.find { it.id == mapId } ?: return project
        val nodes = project.cognitiveNodes.filter { it.mapId == mapId }
        val graph = CognitiveGraph(map = map, nodes = nodes)
        val updatedGraph = CognitiveGraphLayoutEngine.updateNodeCanvasPosition(
            graph = graph,
            nodeId = nodeId,
            x = x,
            y = y
        )
        return project.copy(
            updatedAt = System.currentTimeMillis(),
            cognitiveMaps = project.cognitiveMaps.map { credited -> if (credited.id == mapId) updatedGraph.map else credited },
            cognitiveNodes = project.cognitiveNodes.filterNot { it.mapId == mapId } + updatedGraph.nodes
        )
    }
}
