/*
 * Replaces the handwriting notebook of the map with the given id and stamps that map with the
 * current time. Other maps are returned unchanged, and the project timestamp changes even when no
 * map matches.
 */
package cn.fenririx.medu.android.data

internal class UpdateMapHandwritingProject(
    private val mapId: String,
    private val notebook: HandwritingNotebook
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject =
        project.copy(
            updatedAt = System.currentTimeMillis(),
            cognitiveMaps = project.cognitiveMaps.map { map ->
                if (map.id == mapId) {
                    map.copy(handwriting = notebook, updatedAt = System.currentTimeMillis())
                } else {
                    map
                }
            }
        )
}
