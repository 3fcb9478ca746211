/*
 * Wraps the organizer's move of one folder to its parent as a persisted-state transform.
 */
package cn.fenririx.medu.android.data

internal class FolderToParentMove(
    private val folderId: String
) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState =
        WorkspaceOrganizer.moveFolderToParent(current, folderId)
}
