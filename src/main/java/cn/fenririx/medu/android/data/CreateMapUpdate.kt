/*
 * Adds a prepared map and its root node to a project, placing both before existing entries and
 * refreshing the timestamp.
 */
package cn.fenririx.medu.android.data

private class CreateMapUpdate(
    val map: CognitiveMap,
    val root: CognitiveNode,
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject = project.copy(
        updatedAt = System.currentTimeMillis(),
        cognitiveMaps = listOf(map) + project.cognitiveMaps,
        cognitiveNodes = listOf(root) + project.cognitiveNodes,
    )
}
