/*
 * Sets a new title and kind on the map with the matching id and stamps both that map and the
 * project with the current time.
 */
package cn.fenririx.medu.android.data

internal class RenameMapUpdate(
    private val mapId: String,
    private val clean: String,
    private val kind: KnowledgeMapKind
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        return project.copy(
            updatedAt = System.currentTimeMillis(),
            cognitiveMaps = project.cognitiveMaps.map { map ->
                if (map.id == mapId) map.copy(title = clean, kind = kind, updatedAt = System.currentTimeMillis()) else map
            }
        )
    }
}
