/*
 * Sets the selected folder; an id not found among workspaceFolders, like a null id, clears the
 * selection rather than keeping the old one.
 */
package cn.fenririx.medu.android.data

internal class SelectFolderUpdate(private val folderId: String?) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState {
        val target = folderId?.takeIf { id -> current.workspaceFolders.any { it.id == id } }
        return current.copy(selectedFolderId = target)
    }
}
