/*
 * Deletes a folder from the persisted app state through WorkspaceOrganizer, passing only its id.
 */
package cn.fenririx.medu.android.data

internal class DeleteFolderUpdate(
    val folderId: String,
) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState =
        WorkspaceOrganizer.deleteFolder(current, folderId)
}
