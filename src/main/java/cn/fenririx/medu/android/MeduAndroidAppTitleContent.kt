/*
 * Shows a one-line title, cut with an ellipsis when too long, chosen by the shared selected tab.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.LearningProject

internal class MeduAndroidAppTitleContent(
    private val selectedProject: LearningProject?,
    private val language: AppLanguage,
    private val selectedTabState: MutableState<MainTab>
) {
    @Composable
    fun invoke() = Text(
        text = when (selectedTabState.selectedTab) {
            // When selectedProject or its title is null, the Elvis fallback uses language.text
            // with "Medu" for both languages.
            MainTab.Learn -> selectedProject?.title ?: language.text("Medu", "Medu")
            // The other tabs show fixed bilingual labels through language.text.
            MainTab.Detail -> language.text("项目详情", "Project Details")
            MainTab.Maps -> language.text("认知图谱", "Cognitive Maps")
            MainTab.Settings -> language.text("设置", "Settings")
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
