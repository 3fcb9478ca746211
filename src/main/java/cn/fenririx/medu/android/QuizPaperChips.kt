package cn.fenririx.medu.android

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.AssistChip
import androidx.compose.runtime.Composable
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.InteractiveQuizPaper

// Row of chips showing the paper's difficulty, question count and topic.
@OptIn(ExperimentalLayoutApi::class)
internal fun quizPaperChips(
    paper: InteractiveQuizPaper,
    language: AppLanguage,
): @Composable FlowRowScope.() -> Unit = {
    AssistChip(
        FirstChipClick,
        difficultyChipLabel(paper, language)
    )
    AssistChip(
        SecondChipClick,
        questionCountChipLabel(paper, language)
    )
    AssistChip(
        ThirdChipClick,
        topicChipLabel(paper)
    )
}
