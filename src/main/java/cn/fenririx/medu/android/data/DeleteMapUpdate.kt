/*
 * Deletes a map along with all nodes and edges tagged with its id, so none are left pointing at a
 * removed map, and refreshes the project timestamp.
 */
package cn.fenririx.medu.android.data

private class DeleteMapUpdate(
    val mapId: String,
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject = project.copy(
        updatedAt = System.currentTimeMillis(),
        cognitiveMaps = project.cognitiveMaps.filterNot { it.id == mapId },
        cognitiveNodes = project.cognitiveNodes.filterNot { it.mapId == mapId },
        cognitiveEdges = project.cognitiveEdges.filterNot { it.mapId == mapId },
    )
}
