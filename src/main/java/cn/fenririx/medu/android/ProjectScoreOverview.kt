/*
 * Shows a summary card of a project's profile: its level as a large bold headline, then the
 * rounded overall score, then the time of the last update.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.LearningProject

import java.text.DateFormat
import java.util.Date

import kotlin.math.roundToInt

@Composable
internal fun LazyItemScope.ProjectScoreOverview(
    project: LearningProject,
    language: AppLanguage,
) {
    SectionCard {
        Text(
            project.profile.level.rawValue,
            style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.Bold,
        )
        // roundToInt rounds a tie upward, so 72.5 reads as 73/100. The /100 suffix is fixed text
        // and is not derived from the score.
        Text(
            "${language.text("总分", "Overall")} ${project.profile.overallScore.roundToInt()}/100",
            color = MutedText,
        )
        // Date reads lastUpdated as epoch milliseconds. The SHORT date and time styles follow the
        // device locale, not the app language.
        Text(
            "${language.text("更新时间", "Updated")} ${
                DateFormat.getDateTimeInstance(
                    DateFormat.SHORT,
                    DateFormat.SHORT,
                ).format(Date(project.profile.lastUpdated))
            }",
            color = MutedText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
