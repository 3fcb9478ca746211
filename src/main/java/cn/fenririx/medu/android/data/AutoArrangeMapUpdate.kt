/*
 * Re-lays out one map by running the layout engine over the map and its nodes, then putting the
 * arranged map and nodes in place of the old ones.
 */
package cn.fenririx.medu.android.data

private class AutoArrangeMapUpdate(
    val mapId: String,
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        // Unknown map ids return the project untouched.
        val map = project.cognitiveMaps.firstOrNull { it.id == mapId } ?: return project
        val arranged = CognitiveGraphLayoutEngine.autoArrange(CognitiveGraph(map, project.cognitiveNodes.filter { it.mapId == mapId }))
        return project.copy(
            updatedAt = System.currentTimeMillis(),
            cognitiveMaps = project.cognitiveMaps.map { current -> if (current.id == mapId) arranged.map else current },
            cognitiveNodes = project.cognitiveNodes.filterNot { it.mapId == mapId } + arranged.nodes,
        )
    }
}
