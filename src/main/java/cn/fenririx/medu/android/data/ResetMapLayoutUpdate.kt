/*
 * Resets the canvas layout of one cognitive map, returning a project copy whose map and nodes are
 * replaced by the layout engine's output.
 */
package cn.fenririx.medu.android.data

private class ResetMapLayoutUpdate(private val mapId: String) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        // An unknown map id returns the project unchanged, without touching updatedAt.
        val map = project.cognitiveMaps.firstOrNull { it.id == mapId } ?: return project
        val mapNodes = project.cognitiveNodes.filter { it.mapId == mapId }
        val graph = CognitiveGraphLayoutEngine.resetCanvasLayout(CognitiveGraph(map, mapNodes))
        return project.copy(
            cognitiveMaps = project.cognitiveMaps.map { if (it.id == mapId) graph.map else it },
            cognitiveNodes = project.cognitiveNodes.filterNot { it.mapId == mapId } + graph.nodes,
            updatedAt = System.currentTimeMillis(),
        )
    }
}
