/*
 * Applies a project transform to the project with a given id inside the persisted state, leaving
 * every other project as it is.
 */
package cn.fenririx.medu.android.data

internal class ProjectMutation(
    private val projectId: String,
    private val transform: (LearningProject) -> LearningProject
) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState {
        // A missing id changes no project; each project sharing the id gets the transform.
        val projects = current.projects.map { project ->
            if (project.id == projectId) transform(project) else project
        }
        return current.copy(projects = projects)
    }
}
