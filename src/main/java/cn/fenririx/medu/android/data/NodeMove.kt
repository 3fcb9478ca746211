/*
 * Moves a node under a new parent inside one map of a project, returning the project untouched
 * when nothing can change.
 */
package cn.fenririx.medu.android.data

internal class NodeMove(
    private val nodeId: String,
    private val newParentId: String?,
    private val mapId: String
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        // An unknown map id leaves the project as it is.
        val mapGraph = project.cognitiveMaps.find { it.id == mapId } ?: return project
        // Only this map's nodes and edges go to the editor; other maps' items stay aside and are
        // joined back below.
        val nodes = project.cognitiveNodes.filter { it.mapId == mapId }
        val edges = project.cognitiveEdges.filter { it.mapId == mapId }
        val graph = CognitiveGraph(map = mapGraph, nodes = nodes, edges = edges)
        // A null new parent returns the project unchanged before the editor is called.
        val updated = CognitiveMapEditor.moveNode(
            graph,
            nodeId = nodeId,
            newParentId = newParentId ?: return project
        )
        // An equal graph means the editor changed nothing, so the project and its updatedAt are
        // kept.
        if (updated == graph) return project
        // The map's old nodes and edges are dropped and the edited ones appended, so this map's
        // items end up at the end of the lists.
        return project.copy(
            cognitiveMaps = project.cognitiveMaps.map { if (it.id == mapId) updated.map else it },
            cognitiveNodes = project.cognitiveNodes.filter { it.mapId != mapId } + updated.nodes,
            cognitiveEdges = project.cognitiveEdges.filter { it.mapId != mapId } + updated.edges,
            updatedAt = System.currentTimeMillis()
        )
    }
}
