/*
 * Shows a project's goal as muted text inside a section card whose title follows the current app
 * language.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.LearningProject

@Composable
internal fun LazyItemScope.ProjectGoalSection(
    project: LearningProject,
    language: AppLanguage,
) {
    SectionCard(title = language.text("项目目标", "Project Goal")) {
        Text(project.goal, color = MutedText)
    }
}
