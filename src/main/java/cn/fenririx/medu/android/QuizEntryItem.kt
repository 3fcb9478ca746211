/*
 * Renders the project's quiz entry as a folded card that is never shown expanded, with a subtitle
 * from the project and a trailing status from the current difficulty. A tap either opens the
 * configuration for a new quiz or reopens the project's pending quiz. The tap only writes to
 * MutableState objects owned by the caller, and the screen reading them reacts to those writes.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.InteractiveQuizPaper
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.data.QuizDifficulty

internal class QuizEntryItem(
    private val language: AppLanguage,
    private val project: LearningProject,
    private val quizDifficulty: MutableState<QuizDifficulty>,
    private val quizTopic: MutableState<String>,
    private val showQuizConfig: MutableState<Boolean>,
    private val dismissedQuizId: MutableState<String?>,
    private val activeQuizPaper: MutableState<InteractiveQuizPaper?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        FoldedEntryCard(
            title = language.text("测验", "Quiz"),
            subtitle = quizModuleSubtitle(project, language),
            icon = Icons.Default.Quiz,
            trailingStatus = quizModuleTrailing(project, language, quizDifficulty.value),
            expanded = false,
        ) {
            // With no pending quiz, reset the difficulty to Medium and clear the topic before
            // opening the config, so an earlier choice does not carry over.
            if (project.pendingQuiz == null) {
                quizDifficulty.value = QuizDifficulty.Medium
                quizTopic.value = ""
                showQuizConfig.value = true
            } else {
                // Resuming the pending quiz also clears the dismissed id, so an earlier dismissal
                // is not left recorded when this paper becomes active.
                dismissedQuizId.value = null
                activeQuizPaper.value = project.pendingQuiz
            }
        }
    }
}
