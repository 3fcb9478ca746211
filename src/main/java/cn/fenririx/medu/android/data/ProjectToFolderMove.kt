/*
 * Wraps the organizer's move of a project into a folder, which may be null, as a persisted-state
 * transform.
 */
package cn.fenririx.medu.android.data

internal class ProjectToFolderMove(
    private val projectId: String,
    private val folderId: String?
) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState =
        WorkspaceOrganizer.moveProjectToFolder(current, projectId, folderId)
}
