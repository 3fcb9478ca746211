/*
 * Renders the backup block of a settings lazy list: a header button with the summary and an expand
 * toggle, plus a card holding BackupSectionContent while expanded. Every value it needs comes in
 * through the constructor and is passed on unchanged, so the caller owns the export and import
 * launchers and the pending export JSON state. The expanded flag lives in backupSectionState and
 * is read through backupSectionExpanded and flipped by ToggleBackupSection.
 */
package cn.fenririx.medu.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.AppPersistedState
import cn.fenririx.medu.android.data.BackupRuntimeState
import cn.fenririx.medu.android.ui.MeduRootViewModel

/**
 * Holds no state of its own; one instance is built per list item and invoked from the item's
 * content block.
 */
internal class BackupSectionItem(
    private val language: AppLanguage,
    private val backupSummary: String,
    private val backupSectionState: MutableState<Boolean>,
    private val backupCountValue: String,
    private val backup: BackupRuntimeState,
    private val appState: AppPersistedState,
    private val viewModel: MeduRootViewModel,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingExportJsonState: MutableState<String?>,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SettingsSectionButton(
                title = language.text("备份", "Backup"),
                summary = backupSummary,
                expanded = backupSectionExpanded(backupSectionState),
                onClick = remember(backupSectionState) {
                    // Keyed on the state object, so the same ToggleBackupSection instance is kept
                    // across recompositions and only rebuilt if a different MutableState is passed
                    // in.
                    ToggleBackupSection(backupSectionState)
                },
            )
            // The content is composed only while the flag is true, so collapsing drops
            // BackupSectionContent from the composition.
            if (backupSectionExpanded(backupSectionState)) {
                SectionCard {
                    BackupSectionContent(
                        language = language,
                        backupSummary = backupSummary,
                        backupCountValue = backupCountValue,
                        backup = backup,
                        appState = appState,
                        viewModel = viewModel,
                        exportLauncher = exportLauncher,
                        pendingExportJson = pendingExportJsonState,
                        importLauncher = importLauncher,
                    )
                }
            }
        }
    }
}
