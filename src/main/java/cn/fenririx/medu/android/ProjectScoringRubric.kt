/*
 * Shows the project's scoring preset inside a section card titled in the app language. The
 * preset's title appears in medium weight, followed by its summary in muted text.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.LearningProject

@Composable
internal fun LazyItemScope.ProjectScoringRubric(
    project: LearningProject,
    language: AppLanguage,
) {
    SectionCard(title = language.text("评分标准", "Scoring Rubric")) {
        Text(
            project.scoringPreset.title(language),
            fontWeight = FontWeight.Medium,
        )
        Text(project.scoringPreset.summary(language), color = MutedText)
    }
}
