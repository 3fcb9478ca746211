/*
 * Holds the saved app state: settings, folders, projects and the ids of the selected project and
 * folder, which are null by default.
 */
package cn.fenririx.medu.android.data

data class AppPersistedState(
    val version: Int = 1,
    val schemaVersion: Int = 4,
    val settings: AppSettings = AppSettings(),
    val selectedProjectId: String? = null,
    val selectedFolderId: String? = null,
    val workspaceFolders: List<WorkspaceFolder> = emptyList(),
    val projects: List<LearningProject> = emptyList(),
)
