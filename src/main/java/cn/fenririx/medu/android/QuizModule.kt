/*
 * Runs the quiz flow in the Details tab. An entry item opens a config dialog for difficulty and
 * topic, the view model generates a paper, and the project's pending paper is shown in a
 * full-screen runner. Answers are held above the runner in state keyed on the pending paper id, so
 * closing and resuming keeps them. The runner's step state (intro, current index, feedback,
 * summary) lives inside the dialog and starts fresh whenever the dialog is composed again. Helpers
 * sort and upsert answers by question id, pass immediate feedback to the evaluator, and build the
 * entry's subtitle and trailing label.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.InteractiveQuizEvaluator
import cn.fenririx.medu.android.data.InteractiveQuizImmediateFeedback
import cn.fenririx.medu.android.data.InteractiveQuizPaper
import cn.fenririx.medu.android.data.InteractiveQuizQuestion
import cn.fenririx.medu.android.data.InteractiveQuizQuestionKind
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.data.QuizAttemptAnswer
import cn.fenririx.medu.android.data.QuizAttemptSummary
import cn.fenririx.medu.android.data.QuizDifficulty
import cn.fenririx.medu.android.ui.MeduRootViewModel

/**
 * The quiz entry of the Details tab with its config dialog and runner dialog. A pending paper opens
 * by itself unless the user dismissed that paper; the entry reopens it.
 */
@Composable
internal fun LazyItemScope.QuizModule(project: LearningProject, language: AppLanguage, viewModel: MeduRootViewModel) {
    // These three are remembered without keys, so difficulty, topic and the dismissed paper id
    // last across papers for as long as this item stays composed.
    val quizDifficulty = remember { DetailScreenQuizDifficulty() }
    val quizTopic = remember { DetailScreenQuizTopic() }
    val dismissedQuizId = remember { DetailScreenDismissedQuizId() }
    val showQuizConfig = remember { mutableStateOf(false) }
    // The runner is shown whenever this holds a paper that has questions; clearing it closes the
    // runner.
    val activeQuizPaper = remember { mutableStateOf<InteractiveQuizPaper?>(null) }
    val pendingQuiz = project.pendingQuiz
    // Answers outlive a dismissed runner, so a resumed paper keeps them.
    val answers = remember(pendingQuiz?.id) { mutableStateOf(emptyList<QuizAttemptAnswer>()) }
    // Runs again only when the pending id changes. A new paper opens by itself, but a paper the
    // user closed stays closed. A null pending paper leaves activeQuizPaper untouched.
    LaunchedEffect(pendingQuiz?.id) {
        if (pendingQuiz != null && pendingQuiz.id != dismissedQuizId.value) activeQuizPaper.value = pendingQuiz
    }

    // The entry item receives the same holders that the dialogs below read.
    with(QuizEntryItem(language, project, quizDifficulty, quizTopic, showQuizConfig, dismissedQuizId, activeQuizPaper)) {
        Content()
    }

    if (showQuizConfig.value) {
        // Confirm closes the dialog before asking the view model for a paper, and the topic is
        // sent untrimmed, blank or not. The generated paper reaches the runner only through
        // project.pendingQuiz and the effect above.
        AlertDialog(
            onDismissRequest = { showQuizConfig.value = false },
            title = { Text(language.text("开始测验", "Start a Quiz")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per difficulty; the chip equal to the current value is shown as
                        // selected.
                        for (difficulty in QuizDifficulty.entries) {
                            FilterChip(
                                selected = quizDifficulty.value == difficulty,
                                onClick = { quizDifficulty.value = difficulty },
                                label = { Text(difficulty.localized(language)) },
                            )
                        }
                    }
                    // The question count shown comes from the chosen difficulty, so it updates as
                    // the chips change.
                    Text(
                        language.text("${quizDifficulty.value.questionCount} 题", "${quizDifficulty.value.questionCount} questions"),
                        color = MutedText,
                    )
                    OutlinedTextField(
                        value = quizTopic.value,
                        onValueChange = { quizTopic.value = it },
                        label = { Text(language.text("主题（可留空）", "Topic (optional)")) },
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                Button(onClick = {
                    showQuizConfig.value = false
                    viewModel.startQuiz(project.id, quizDifficulty.value, quizTopic.value)
                }) { Text(language.text("生成试卷", "Generate Paper")) }
            },
            dismissButton = {
                TextButton(onClick = { showQuizConfig.value = false }) { Text(language.text("取消", "Cancel")) }
            },
        )
    }

    val paper = activeQuizPaper.value
    // A paper with no questions never opens the runner. This also keeps the host's coerceIn away
    // from an empty index range, which would throw.
    if (paper != null && paper.questions.isNotEmpty()) {
        // Submitting clears the active paper but does not record the id as dismissed. Closing
        // records the id, so the effect will not reopen the same paper.
        QuizRunnerHost(
            paper = paper,
            language = language,
            answers = answers,
            onSubmit = {
                viewModel.submitQuiz(project.id, it)
                activeQuizPaper.value = null
            },
            onDismiss = {
                dismissedQuizId.value = paper.id
                activeQuizPaper.value = null
            },
        )
    }
}

@Composable
private fun QuizRunnerHost(
    paper: InteractiveQuizPaper,
    language: AppLanguage,
    answers: MutableState<List<QuizAttemptAnswer>>,
    onSubmit: (List<QuizAttemptAnswer>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Back press and outside taps call onDismiss, which marks the paper as dismissed.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = AppBackground) {
            // Remembered inside the dialog content, so each time the runner opens it starts at the
            // intro, at question 0, with no feedback and no summary.
            val showIntro = remember { mutableStateOf(true) }
            val showReview = remember { mutableStateOf(false) }
            val finalSummary = remember { mutableStateOf<QuizAttemptSummary?>(null) }
            val currentFeedback = remember { mutableStateOf<InteractiveQuizImmediateFeedback?>(null) }
            val currentQuestionIndex = remember { mutableStateOf(0) }
            // The index is clamped to the paper's range. For example, index 5 on a 3-question
            // paper shows index 2, the last question.
            val currentQuestion = paper.questions[currentQuestionIndex.value.coerceIn(paper.questions.indices)]
            // Each question starts from its earlier answer, if there is one.
            val saved = answers.value.firstOrNull { it.questionId == currentQuestion.id }?.answer
            // Keyed on the question id, so moving to another question reseeds both holders from
            // that question's saved answer, or from empty or null.
            val shortAnswerText = remember(currentQuestion.id) { mutableStateOf(saved.orEmpty()) }
            val selectedObjectiveAnswer = remember(currentQuestion.id) { mutableStateOf(saved) }
            // The response comes from the text field for short-answer questions and from the
            // selection otherwise. An objective question with nothing selected gives "".
            val currentResponse = if (currentQuestion.kind == InteractiveQuizQuestionKind.ShortAnswer) {
                shortAnswerText.value
            } else {
                selectedObjectiveAnswer.value.orEmpty()
            }
            QuizRunnerDialogContent(
                progress = CoercedProgress(answers.value.size.toFloat() / paper.questions.size)(),
                language = language,
                showReview = showReview,
                onSubmit = onSubmit,
                answers = answers,
                finalSummary = finalSummary,
                onDismiss = onDismiss,
                paper = paper,
                showIntro = showIntro,
                currentQuestion = currentQuestion,
                shortAnswerText = shortAnswerText,
                selectedObjectiveAnswer = selectedObjectiveAnswer,
                currentFeedback = currentFeedback,
                currentQuestionIndex = currentQuestionIndex,
                currentResponse = currentResponse,
            )
        }
    }
}

/**
 * The graded paper: score, summary, strengths and gaps, the per-question review behind a toggle,
 * and the button that submits the answers.
 */
@Composable
internal fun QuizResultView(
    summary: QuizAttemptSummary,
    language: AppLanguage,
    showReview: Boolean,
    onToggleReview: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The score is rounded to the nearest whole number, for example 66.7 shows as 67.
        Text(
            language.text("得分 ${summary.scorePercent.roundToInt()}", "Score ${summary.scorePercent.roundToInt()}"),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            language.text(
                "答对 ${summary.correctCount}/${summary.totalCount} 题",
                "${summary.correctCount}/${summary.totalCount} correct",
            ),
            color = MutedText,
        )
        // A blank summary is left out rather than drawn as an empty line.
        if (summary.summary.isNotBlank()) Text(summary.summary)
        // Strengths are listed before gaps, both with the same bullet style and no headings
        // between them.
        summary.strengths.forEach { RefBullet(it) }
        summary.gaps.forEach { RefBullet(it) }
        OutlinedButton(onClick = onToggleReview, modifier = Modifier.fillMaxWidth()) {
            Text(if (showReview) language.text("收起逐题讲评", "Hide review") else language.text("查看逐题讲评", "Show review"))
        }
        if (showReview) {
            // Review cards are numbered from 1 by their position in results.
            summary.results.forEachIndexed { index, item ->
                SectionCard(title = language.text("第 ${index + 1} 题", "Question ${index + 1}")) {
                    Text(item.prompt, fontWeight = FontWeight.SemiBold)
                    // A blank answer is shown as a dash.
                    Text(language.text("你的回答：", "Your answer: ") + item.userAnswer.ifBlank { "—" })
                    // The reference answer is left out when it is null or blank.
                    item.correctAnswer?.takeIf { it.isNotBlank() }?.let {
                        Text(language.text("参考答案：", "Answer: ") + it, color = MutedText)
                    }
                    // Feedback is green only for correct items.
                    Text(item.feedback, color = if (item.isCorrect) SuccessGreen else MutedText)
                }
            }
        }
        // The answers are recorded only when this button is pressed, not when grading finishes.
        Button(onClick = onSubmit, modifier = Modifier.fillMaxWidth()) {
            Text(language.text("提交并记录结果", "Submit and save result"))
        }
    }
}

/**
 * A thin wrapper, so callers in this file need not name the evaluator.
 */
internal fun buildImmediateFeedback(
    question: InteractiveQuizQuestion,
    rawResponse: String,
    language: AppLanguage,
): InteractiveQuizImmediateFeedback = InteractiveQuizEvaluator.immediateFeedback(question, rawResponse, language)

/** Orders answers as their questions stand in the paper. */
internal fun List<QuizAttemptAnswer>.sortedByQuestionOrder(paper: InteractiveQuizPaper): List<QuizAttemptAnswer> =
    sortedBy { answer -> paper.questions.indexOfFirst { it.id == answer.questionId } }

/** Replaces the answer to the same question in place, or appends a new one. */
internal fun List<QuizAttemptAnswer>.upsertDialogAnswer(answer: QuizAttemptAnswer): List<QuizAttemptAnswer> =
    if (any { it.questionId == answer.questionId }) {
        // Keeps each answer's position and replaces every entry for that question. For example,
        // [q1, q2] upserting q1' gives [q1', q2].
        map { if (it.questionId == answer.questionId) answer else it }
    } else {
        // A first answer goes on the end; for example, [q1, q2] upserting q3 gives [q1, q2, q3].
        this + answer
    }

internal fun quizModuleSubtitle(project: LearningProject, language: AppLanguage): String {
    val pending = project.pendingQuiz
    val latest = project.latestQuizAttempt
    // A pending paper takes precedence over the last score, and the generic prompt appears only
    // when neither exists.
    return when {
        pending != null -> language.text("有一份未完成的试卷：${pending.title}", "A paper is in progress: ${pending.title}")
        latest != null -> language.text(
            "上次得分 ${latest.scorePercent.roundToInt()} · 答对 ${latest.correctCount}/${latest.totalCount}",
            "Last score ${latest.scorePercent.roundToInt()} · ${latest.correctCount}/${latest.totalCount} correct",
        )
        else -> language.text("按难度和主题生成一份测验", "Generate a quiz by difficulty and topic")
    }
}

/**
 * The trailing label shows Resume while a paper is pending; otherwise it shows the chosen
 * difficulty.
 */
internal fun quizModuleTrailing(project: LearningProject, language: AppLanguage, difficulty: QuizDifficulty): String =
    if (project.pendingQuiz != null) language.text("继续", "Resume") else difficulty.localized(language)
