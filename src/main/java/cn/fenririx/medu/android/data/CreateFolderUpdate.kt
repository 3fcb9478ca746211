/*
 * Creates a named folder inside whichever folder is currently selected in the persisted app state.
 */
package cn.fenririx.medu.android.data

internal class CreateFolderUpdate(
    val name: String,
) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState =
        WorkspaceOrganizer.createFolder(current, name, current.selectedFolderId)
}
