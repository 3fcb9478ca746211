/*
 * Shows the backup settings section: read-only rows for the sync summary, the backup file count
 * and, when known, the latest backup name, followed by a folder and project count line and four
 * action rows. Local backup and restore hand off directly to the view model. Export first asks the
 * view model for the backup JSON, stores it in pendingExportJson and only then opens the save-file
 * picker. Restore-from-file opens a document picker filtered to JSON and text types.
 */
package cn.fenririx.medu.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.AppPersistedState
import cn.fenririx.medu.android.data.BackupRuntimeState
import cn.fenririx.medu.android.ui.MeduRootViewModel

@Composable
internal fun ColumnScope.BackupSectionContent(
    language: AppLanguage,
    backupSummary: String,
    backupCountValue: String,
    backup: BackupRuntimeState,
    appState: AppPersistedState,
    viewModel: MeduRootViewModel,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pendingExportJson: MutableState<String?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    SettingsInfoRow(label = language.text("同步备份", "Sync Backup"), value = backupSummary)
    SettingsInfoRow(label = language.text("备份文件", "Backup Files"), value = backupCountValue)
    // The latest-backup row appears only when a file name is known; when latestFileName is null
    // the row is omitted.
    backup.latestFileName?.let {
        SettingsInfoRow(label = language.text("最近备份", "Latest Backup"), value = it)
    }
    Text(
        language.text(
            "${appState.workspaceFolders.size} 个文件夹，${appState.projects.size} 个项目。备份会保存当前项目、图谱、卡片和资料记忆。",
            "${appState.workspaceFolders.size} folders, ${appState.projects.size} projects. Backups include projects, maps, cards, and source memory."
        ),
        color = MutedText
    )
    SettingsActionRow(
        title = language.text("立即同步备份", "Back Up Now"),
        icon = Icons.Default.Save,
        onClick = viewModel::saveLocalBackup
    )
    SettingsActionRow(
        title = language.text("恢复最近备份", "Restore Latest"),
        icon = Icons.Default.Refresh,
        onClick = viewModel::restoreLatestLocalBackup
    )
    SettingsActionRow(
        title = language.text("导出备份", "Export Backup"),
        icon = Icons.Default.UploadFile
    ) {
        // When exportBackupJson yields null, nothing is stored and no picker opens, so a failed
        // export is silently dropped here.
        viewModel.exportBackupJson { json ->
            if (json != null) {
                // The JSON is stored before the launch so it is already in place when the picker's
                // result comes back.
                setPendingExportJson(pendingExportJson, json)
                // The suggested name ends with the current epoch milliseconds, giving a form like
                // Medu-backup-<millis>.json, so successive exports get different default names.
                exportLauncher.launch("Medu-backup-${System.currentTimeMillis()}.json")
            }
        }
    }
    SettingsActionRow(
        title = language.text("恢复备份", "Restore Backup"),
        icon = Icons.Default.UploadFile
    ) {
        importLauncher.launch(arrayOf("application/json", "text/json", "text/*"))
    }
}
