/*
 * Passes the dragged folder id, the target folder id and the placeAfterTarget flag to
 * WorkspaceOrganizer.reorderFolder and returns the state it produces.
 */
package cn.fenririx.medu.android.data

internal class ReorderFolderUpdate(
    private val folderId: String,
    private val targetFolderId: String,
    private val placeAfterTarget: Boolean
) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState {
        return WorkspaceOrganizer.reorderFolder(
            current,
            folderId,
            targetFolderId,
            placeAfterTarget
        )
    }
}
