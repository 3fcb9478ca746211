/*
 * Renders a lazy-list item that holds one card summarizing the current workspace: a heading, a
 * sync status, the selected folder and project, and an action row. Each caption is passed to
 * language.text as a Chinese and an English text. The folder and project are nullable, and a
 * default caption stands in when either is missing. The action row's click passes null to
 * viewModel.selectFolder.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.data.WorkspaceFolder
import cn.fenririx.medu.android.ui.MeduRootViewModel

internal class SettingsScreenItem(
    private val language: AppLanguage,
    private val selectedFolder: WorkspaceFolder?,
    private val selectedProject: LearningProject?,
    private val viewModel: MeduRootViewModel
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionCard {
            Text(
                language.text("当前工作区", "Current Workspace"),
                color = PrimaryText,
                fontWeight = FontWeight.SemiBold
            )
            // The sync value is a fixed caption and is not read from any state.
            SettingsInfoRow(language.text("同步", "Sync"), language.text("本地已保存", "Saved locally"))
            SettingsInfoRow(
                language.text("所在文件夹", "Current Folder"),
                selectedFolder?.name ?: language.text("我的文件", "My Files")
            )
            SettingsInfoRow(
                language.text("当前项目", "Current Project"),
                selectedProject?.title ?: language.text("未选择项目", "No project selected")
            )
            // The goal row is emitted only when a project is selected; with null, no row appears.
            selectedProject?.let { project ->
                SettingsInfoRow(language.text("目标", "Goal"), project.goal)
            }
            // Passing null to selectFolder clears the folder selection.
            SettingsActionRow(
                language.text("返回文件夹首页", "Back to Workspace Home"),
                Icons.Default.GridView,
                onClick = { viewModel.selectFolder(null) }
            )
        }
    }
}
