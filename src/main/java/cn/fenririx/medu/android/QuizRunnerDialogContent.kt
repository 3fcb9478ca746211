/*
 * Renders the quiz runner dialog body as one of four screens chosen from caller-owned state: the
 * result, the intro, feedback on the answer just given, or the current question. The composable
 * only reads that state. Small function classes hold the state objects and write to them when
 * their buttons fire. SubmitAnswerAction moves a question to its feedback, and FeedbackNextAction
 * moves feedback on to the next question or to the graded summary. Answers sit in one list tied to
 * question ids and are sorted into paper order before InteractiveQuizEvaluator grades them.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.InteractiveQuizEvaluator
import cn.fenririx.medu.android.data.InteractiveQuizImmediateFeedback
import cn.fenririx.medu.android.data.InteractiveQuizPaper
import cn.fenririx.medu.android.data.InteractiveQuizQuestion
import cn.fenririx.medu.android.data.InteractiveQuizQuestionKind
import cn.fenririx.medu.android.data.QuizAttemptAnswer
import cn.fenririx.medu.android.data.QuizAttemptSummary

/**
 * Dialog body of the quiz runner: a header with the paper title, a progress bar while answering,
 * and then either the final result, the intro page, the feedback for the last answer or the current question.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun QuizRunnerDialogContent(
    progress: Float,
    language: AppLanguage,
    showReview: MutableState<Boolean>,
    onSubmit: (List<QuizAttemptAnswer>) -> Unit,
    answers: MutableState<List<QuizAttemptAnswer>>,
    finalSummary: MutableState<QuizAttemptSummary?>,
    onDismiss: () -> Unit,
    paper: InteractiveQuizPaper,
    showIntro: MutableState<Boolean>,
    currentQuestion: InteractiveQuizQuestion,
    shortAnswerText: MutableState<String>,
    selectedObjectiveAnswer: MutableState<String?>,
    currentFeedback: MutableState<InteractiveQuizImmediateFeedback?>,
    currentQuestionIndex: MutableState<Int>,
    currentResponse: String,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The listener is remembered against the four objects it holds, so it is rebuilt only
            // when one of them is a different instance. It reads finalSummary.value when clicked,
            // not at composition, so the choice between submitting and dismissing follows the
            // latest state.
            IconButton(
                onClick = remember(finalSummary, onSubmit, answers, onDismiss) {
                    CloseAction(onSubmit, onDismiss, finalSummary, answers)
                },
            ) {
                CloseIcon(language)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    paper.title,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    paper.difficulty.localized(language) + " · " + paper.topic,
                    color = MutedText,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // The bar is shown only while questions are being answered; the intro and result screens
        // hide it.
        if (!showIntro.value && finalSummary.value == null) {
            // ProgressValue hands the fraction to the indicator's lambda form. Remembering it on
            // progress builds a new lambda whenever the fraction changes, so the bar picks up the
            // new value.
            LinearProgressIndicator(
                progress = remember(progress) { ProgressValue(progress) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(CircleShape),
                color = AppAccent,
                trackColor = SoftGray,
            )
        }
        // The branches are tested in a fixed order: a non-null summary wins over everything, then
        // the intro flag, then pending feedback, and only if none holds is the question shown.
        // FeedbackNextAction leaves the index on the last question when it grades, so this order
        // is what keeps the result on screen.
        if (finalSummary.value != null) {
            // The summary is read with !! only inside the non-null check. The review toggle flips
            // showReview, and the submit callback reads answers.value at press time.
            QuizResultView(
                finalSummary.value!!,
                language,
                showReview.value,
                remember(showReview) { ToggleReviewAction(showReview) },
                remember(onSubmit, answers) { SubmitResultAction(onSubmit, answers) },
                Modifier.weight(1f),
            )
        } else if (showIntro.value) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    language.text("这是一份轻交互式试卷", "This is a light interactive paper"),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    language.text(
                        "一题一屏推进，每题只给简短反馈，完整讲评会放在最后。",
                        "The paper moves one question at a time with light feedback after each question and a full review at the end.",
                    ),
                    color = MutedText,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // quizPaperChips returns a function, which is applied here with the FlowRow
                    // scope as its argument so its chips share the row with the per-kind pills
                    // that follow.
                    quizPaperChips(paper, language)(this)
                    QuestionMixContent(paper, language)
                }
                SectionCard(title = language.text("题型预览", "Question Mix")) {
                    QuestionMixCard(paper, language)
                }
                Spacer(Modifier.weight(1f))
                // The action is built anew on each recomposition, so it holds whichever question
                // the caller passed at that moment.
                Button(
                    onClick = IntroNextAction(showIntro, currentQuestion, answers, shortAnswerText, selectedObjectiveAnswer),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    IntroNextLabel(language)
                }
            }
        } else if (currentFeedback.value != null) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(StrongCard, RoundedCornerShape(24.dp))
                    .border(1.dp, AppBorder, RoundedCornerShape(24.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // isPositive alone picks the icon, tint and heading: a green check mark with
                    // Keep Going, or the sparkle icon in the accent colour with Quick Hint.
                    Icon(
                        if (currentFeedback.value!!.isPositive) Icons.Default.CheckCircle else Icons.Default.AutoAwesome,
                        contentDescription = null,
                        tint = if (currentFeedback.value!!.isPositive) SuccessGreen else AppAccent,
                    )
                    Text(
                        if (currentFeedback.value!!.isPositive) {
                            language.text("继续推进", "Keep Going")
                        } else {
                            language.text("看一眼提示", "Quick Hint")
                        },
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
                Text(currentFeedback.value!!.message, color = MutedText)
                Spacer(Modifier.weight(1f))
                // The label below uses the same test as FeedbackNextAction, so on the last
                // question it reads See final review and the press grades the paper.
                Button(
                    onClick = FeedbackNextAction(paper, language, currentFeedback, currentQuestionIndex, answers, finalSummary),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    FeedbackNextLabel(paper, language, currentQuestionIndex)
                }
            }
        } else {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The shown number is one-based: index 0 appears as Question 1.
                Text(
                    language.text(
                        "第 " + (currentQuestionIndex.value + 1) + " 题",
                        "Question " + (currentQuestionIndex.value + 1),
                    ),
                    color = MutedText,
                )
                Text(
                    currentQuestion.prompt,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                AssistChip(
                    onClick = HintChipAction,
                    label = { HintChipLabel(currentQuestion, language) },
                )
                // A ShortAnswer question takes free text; every other kind is answered by picking
                // one of resolvedOptions().
                if (currentQuestion.kind == InteractiveQuizQuestionKind.ShortAnswer) {
                    OutlinedTextField(
                        value = shortAnswerText.value,
                        onValueChange = remember(shortAnswerText) { ShortAnswerChange(shortAnswerText) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { ShortAnswerLabel(language) },
                        minLines = 7,
                    )
                    // The explanation also appears under the text field. It is the same text the
                    // hint chip shows when that text is not blank.
                    Text(
                        currentQuestion.explanation,
                        color = MutedText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        for (option in currentQuestion.resolvedOptions()) {
                            // Each option keeps its own remembered listener, keyed on the option
                            // string and the selection state. Pressing it only records the option;
                            // the selection is shown by a marker in the label, not by the button
                            // style.
                            OutlinedButton(
                                onClick = remember(selectedObjectiveAnswer, option) {
                                    OptionAction(option, selectedObjectiveAnswer)
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                OptionLabel(option, currentQuestion, language, selectedObjectiveAnswer)
                            }
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                // currentResponse arrives already computed by the caller. A blank or
                // whitespace-only response disables the button, so this screen cannot submit an
                // empty answer.
                Button(
                    onClick = SubmitAnswerAction(currentQuestion, currentResponse, language, answers, currentFeedback),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !currentResponse.isBlank(),
                ) {
                    SubmitAnswerLabel(language)
                }
            }
        }
    }
}

/**
 * Close-button listener written as a class so remember can keep it between recompositions. It
 * holds the state objects themselves, not their values.
 */
private class CloseAction(
    private val onSubmit: (List<QuizAttemptAnswer>) -> Unit,
    private val onDismiss: () -> Unit,
    private val finalSummary: MutableState<QuizAttemptSummary?>,
    private val answers: MutableState<List<QuizAttemptAnswer>>
) : Function0<Unit> {
    override fun invoke() {
        // A finished paper hands its answers back; an unfinished one is simply closed.
        if (finalSummary.value != null) {
            onSubmit(answers.value)
        } else {
            onDismiss()
        }
    }

}

@Composable
private fun CloseIcon(language: AppLanguage) {
    Icon(Icons.Default.Close, contentDescription = language.text("关闭", "Close"))
}

/**
 * Float lambda for the progress indicator that returns the value it was built with, so each new
 * progress needs a new instance.
 */
private class ProgressValue(private val value: Float) : Function0<Float> {
    override fun invoke(): Float = value

}

/**
 * Result-screen submit listener. It reads answers.value when pressed, so it sends the list as it
 * stands at that time.
 */
private class SubmitResultAction(
    private val onSubmit: (List<QuizAttemptAnswer>) -> Unit,
    private val answers: MutableState<List<QuizAttemptAnswer>>
) : Function0<Unit> {
    override fun invoke() {
        onSubmit(answers.value)
    }

}

/**
 * Adds one pill for each question kind present in the paper, in the enum's declaration order,
 * labelled with the localized kind and its count. Example: a paper with three TrueFalse questions
 * and no ShortAnswer question yields a TrueFalse 3 pill and no ShortAnswer pill.
 */
@Composable
private fun QuestionMixContent(
    paper: InteractiveQuizPaper,
    language: AppLanguage
) {
    for (type in InteractiveQuizQuestionKind.entries) {
        val count = paper.questions.count { it.kind == type }
        if (count > 0) {
            StatusPill(
                text = "${type.localized(language)} $count",
                startColor = AppCyan,
                endColor = SoftCyan,
                contentColor = AppBlue,
            )
        }
    }
}

/**
 * Fixed guidance bullets for the intro card; the first two are always shown.
 */
@Composable
private fun QuestionMixCard(
    paper: InteractiveQuizPaper,
    language: AppLanguage
) {
    RefBullet(language.text("进入前先看清总量和题型分布，答题流程会更稳。", "A quick look at the quiz size and mix helps the flow feel calmer."))
    RefBullet(language.text("随机题会按页签上下文生成，不会完全重复。", "The random item is generated from the current workspace context so it never feels generic."))
    // The third bullet only appears when the paper has questions to grade.
    if (paper.questions.isNotEmpty()) {
        RefBullet(language.text("完成后还会给出下一步推荐。", "The result screen will still suggest the next study move."))
    }
}

/**
 * Leaves the intro for the question screen and preloads both input states, so a stored answer
 * reappears in the text field or the option selection. Only currentQuestion is looked up.
 */
private class IntroNextAction(
    private val showIntro: MutableState<Boolean>,
    private val currentQuestion: InteractiveQuizQuestion,
    private val answers: MutableState<List<QuizAttemptAnswer>>,
    private val shortAnswerText: MutableState<String>,
    private val selectedObjectiveAnswer: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        showIntro.value = false
        // Restore an earlier response to the first question, if there is one.
        val saved = answers.value.firstOrNull { it.questionId == currentQuestion.id }
        // A missing earlier answer becomes an empty string, and the selected option becomes null.
        shortAnswerText.value = saved?.answer.orEmpty()
        // Both inputs receive the same saved string whatever the question kind, so the input the
        // current kind does not display also holds it.
        selectedObjectiveAnswer.value = saved?.answer
    }

}

@Composable
private fun IntroNextLabel(language: AppLanguage) {
    Text(language.text("开始答第一题", "Start the first question"))
}

/**
 * Advance listener on the feedback screen. It clears the feedback first so the question or result
 * branch takes over, then either moves the index on or grades the paper.
 */
private class FeedbackNextAction(
    private val paper: InteractiveQuizPaper,
    private val language: AppLanguage,
    private val showFeedbackState: MutableState<InteractiveQuizImmediateFeedback?>,
    private val currentQuestionIndex: MutableState<Int>,
    private val answers: MutableState<List<QuizAttemptAnswer>>,
    private val finalSummary: MutableState<QuizAttemptSummary?>
) : Function0<Unit> {
    override fun invoke() {
        showFeedbackState.value = null
        // Example: with 5 questions and index 3, nextIndex is 4 and the index advances. With index
        // 4, nextIndex 5 reaches the size, so the paper is graded and the index stays at 4. An
        // empty question list is graded on the first press.
        val nextIndex = currentQuestionIndex.value + 1
        if (nextIndex >= paper.questions.size) {
            // Answers pass through sortedByQuestionOrder(paper) before grading.
            finalSummary.value = InteractiveQuizEvaluator.evaluate(
                paper = paper,
                answers = answers.value.sortedByQuestionOrder(paper),
                language = language,
            )
        } else {
            currentQuestionIndex.value = nextIndex
        }
    }

}

/**
 * Uses the same last-question test as FeedbackNextAction, so the label always matches what the
 * press will do.
 */
@Composable
private fun FeedbackNextLabel(
    paper: InteractiveQuizPaper,
    language: AppLanguage,
    currentQuestionIndex: MutableState<Int>
) {
    Text(
        if (currentQuestionIndex.value + 1 >= paper.questions.size) {
            language.text("查看试卷评讲", "See final review")
        } else {
            language.text("下一题", "Next question")
        }
    )
}

/**
 * Click handler for the hint chip. It changes no state, so the chip only serves to show its label.
 */
private object HintChipAction : Function0<Unit> {
    override fun invoke() {
    }

}

/**
 * Shows the question's explanation when it has non-blank text, and otherwise a fixed note that a
 * hint follows the answer.
 */
@Composable
private fun HintChipLabel(
    currentQuestion: InteractiveQuizQuestion,
    language: AppLanguage
) {
    (
        currentQuestion.explanation.takeIf { it.isNotBlank() } ?: language.text("系统会根据作答给出提示。", "The app will tailor a hint once you answer.")
        )
        .let { Text(it) }
}

/**
 * Text-field listener that stores each edit in shortAnswerText. It is remembered per state object,
 * so the field keeps the same listener between recompositions.
 */
private class ShortAnswerChange(private val shortAnswerText: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(value: String) {
        shortAnswerText.value = value
    }

}

@Composable
private fun ShortAnswerLabel(language: AppLanguage) {
    Text(language.text("写下这一题的简答", "Write the short answer"))
}

/**
 * Records the pressed option string as the selected answer, replacing any earlier pick for the
 * question on screen.
 */
private class OptionAction(
    private val option: String,
    private val selectedObjectiveAnswer: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        selectedObjectiveAnswer.value = option
    }

}

@Composable
private fun OptionLabel(
    option: String,
    currentQuestion: InteractiveQuizQuestion,
    language: AppLanguage,
    selectedObjectiveAnswer: MutableState<String?>
) {
    // Letters come from the option's position in resolvedOptions(): index 0 gives A and index 2
    // gives C. A fifth option, or one that indexOf does not find (-1), gets an empty prefix, so
    // its label starts with ". ".
    val prefix = when {
        // In a true/false question only the option "true" gets the True prefix, and every other
        // option is labelled False. Both prefixes read "判断" in Chinese.
        currentQuestion.kind == InteractiveQuizQuestionKind.TrueFalse -> if (option == "true") {
            language.text("判断", "True")
        } else {
            language.text("判断", "False")
        }

        else -> "ABCD".getOrNull(currentQuestion.resolvedOptions().indexOf(option))?.toString().orEmpty()
    }
    // The selected option is marked by a trailing " ·"; selection compares the stored option
    // string, not the displayed text.
    val marker = if (selectedObjectiveAnswer.value == option) " ·" else ""
    // displayText gives the text shown for the stored option in the chosen language.
    Text("$prefix. ${currentQuestion.displayText(option, language)}$marker")
}

/**
 * Submit listener built on every recomposition, so it holds the currentResponse of that
 * composition. It stores the answer under the question id through upsertDialogAnswer, then sets
 * the feedback.
 */
private class SubmitAnswerAction(
    private val currentQuestion: InteractiveQuizQuestion,
    private val currentResponse: String,
    private val language: AppLanguage,
    private val answers: MutableState<List<QuizAttemptAnswer>>,
    private val showFeedbackState: MutableState<InteractiveQuizImmediateFeedback?>
) : Function0<Unit> {
    override fun invoke() {
        answers.value = answers.value.upsertDialogAnswer(
            QuizAttemptAnswer(currentQuestion.id, currentResponse)
        )
        // The answer is stored before the feedback is set. Setting the feedback is what switches
        // the dialog to the feedback screen, and the answer is already in the list if the next
        // press grades the paper.
        showFeedbackState.value = buildImmediateFeedback(
            question = currentQuestion,
            rawResponse = currentResponse,
            language = language,
        )
    }

}

@Composable
private fun SubmitAnswerLabel(language: AppLanguage) {
    Text(language.text("提交本题", "Submit this question"))
}
