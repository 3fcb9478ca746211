/*
 * Wraps the organizer's move of a project to its parent as a persisted-state transform.
 */
package cn.fenririx.medu.android.data

internal class ProjectToParentMove(
    private val projectId: String
) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState =
        WorkspaceOrganizer.moveProjectToParent(current, projectId)
}
