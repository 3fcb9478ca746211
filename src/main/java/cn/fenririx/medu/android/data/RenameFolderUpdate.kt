/*
 * Renames one folder by passing the whole persisted state, the folder id and the new name to
 * WorkspaceOrganizer.renameFolder.
 */
package cn.fenririx.medu.android.data

internal class RenameFolderUpdate(
    private val folderId: String,
    private val name: String
) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState {
        return WorkspaceOrganizer.renameFolder(current, folderId, name)
    }
}
