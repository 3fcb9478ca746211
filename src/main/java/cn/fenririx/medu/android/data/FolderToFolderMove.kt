/*
 * Wraps the organizer's move of one folder under a given parent folder as a persisted-state
 * transform.
 */
package cn.fenririx.medu.android.data

internal class FolderToFolderMove(
    private val folderId: String,
    private val parentFolderId: String?
) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState =
        WorkspaceOrganizer.moveFolderToFolder(current, folderId, parentFolderId)
}
