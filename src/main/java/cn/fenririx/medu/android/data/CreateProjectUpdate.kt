/*
 * Adds a project at the front of the list, puts it in the selected folder, and selects it.
 */
package cn.fenririx.medu.android.data

internal class CreateProjectUpdate(
    val project: LearningProject,
) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState = current.copy(
        selectedProjectId = project.id,
        projects = listOf(project.copy(folderId = current.selectedFolderId)) + current.projects,
    )
}
