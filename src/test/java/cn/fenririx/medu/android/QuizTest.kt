/*
 * Drives the quiz flow of MainActivity under Robolectric: a test opens Details, generates a Medium
 * paper, answers it through the runner and submits, then checks what the view model holds in
 * pendingQuiz and latestQuizAttempt. startMediumQuiz has to run first, because answerAllAndSubmit
 * expects the runner to be showing the first question. Controls are found by their visible English
 * text, so optionLabel rebuilds the exact label the runner draws for each choice. The rule chain
 * starts LearnQuizServerRule before the activity, and the two submitting tests share the same
 * helpers and differ only in what they assert about the stored attempt.
 */
package cn.fenririx.medu.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.InteractiveQuizPaper
import cn.fenririx.medu.android.data.InteractiveQuizQuestion
import cn.fenririx.medu.android.data.InteractiveQuizQuestionKind
import cn.fenririx.medu.android.data.QuizAttemptSummary
import cn.fenririx.medu.android.ui.MeduRootViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A taller screen than the default 470dp, which the runner's intro page overflows.
@Config(qualifiers = "w320dp-h800dp")
@RunWith(RobolectricTestRunner::class)
class QuizTest {
    /**
     * This is not a rule by itself: the chain below runs it inside LearnQuizServerRule, which
     * JUnit starts first and tears down last.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(LearnQuizServerRule()).around(rule)

    /** Opens Details, starts a Medium quiz (the dialog's default) and waits for the runner's intro. */
    private fun startMediumQuiz(viewModel: MeduRootViewModel): InteractiveQuizPaper {
        rule.onNodeWithText("Details").performClick()
        // The Quiz entry may lie below the fold, so the one scrollable container is scrolled until
        // the entry is in view; onNode fails if more than one scrollable node matches.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Quiz"))
        rule.onNodeWithText("Quiz").performClick()
        rule.onNodeWithText("Generate Paper").performClick()
        // The test polls the view model until a pending paper exists, and the !! on the next line
        // relies on that wait.
        rule.waitForApp { viewModel.selectedProject().pendingQuiz != null }
        val paper = viewModel.selectedProject().pendingQuiz!!
        // The intro's chips: difficulty, question count and topic.
        listOf("Medium", "6 Qs", paper.topic).forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithText("Start the first question").performClick()
        return paper
    }

    /** The option's label as the runner shows it: "A. option", or "True. True" / "False. False". */
    private fun optionLabel(question: InteractiveQuizQuestion, option: String): String {
        // True/false options are keyed by value: "true" gets the prefix True, and any other value
        // gets False.
        val prefix = if (question.kind == InteractiveQuizQuestionKind.TrueFalse) {
            if (option == "true") "True" else "False"
        } else {
            "ABCD"[question.resolvedOptions().indexOf(option)].toString()
        }
        // For example, "C. " followed by the option text as displayText renders it in English.
        return "$prefix. ${question.displayText(option, AppLanguage.English)}"
    }

    /** Answers every question (first option, or a short text) and submits; returns the stored attempt. */
    private fun answerAllAndSubmit(viewModel: MeduRootViewModel, paper: InteractiveQuizPaper): QuizAttemptSummary {
        // Each pass answers, submits and moves on; only the last index shows "See final review"
        // instead of "Next question".
        paper.questions.forEachIndexed { index, question ->
            if (question.kind == InteractiveQuizQuestionKind.ShortAnswer) {
                // An empty short answer cannot be submitted.
                rule.onNodeWithText("Submit this question").assertIsNotEnabled()
                // The short-answer field is the node that accepts text input, and the typed answer
                // reuses the question's focusConcept.
                rule.onNode(hasSetTextAction()).performTextInput("${question.focusConcept} is explained with an example")
            } else {
                // The first option is always picked, so answers are not necessarily right; the
                // callers check counts and score range, not correctness.
                rule.onNodeWithText(optionLabel(question, question.resolvedOptions().first())).performClick()
            }
            rule.onNodeWithText("Submit this question").performClick()
            rule.onNodeWithText(if (index == paper.questions.lastIndex) "See final review" else "Next question").performClick()
        }
        // The score line carries a number, hence the substring match.
        rule.onNodeWithText("Score", substring = true).assertIsDisplayed()
        rule.onNodeWithText("Show review").performScrollTo().performClick()
        // Six questions are expected, matching a Medium paper.
        rule.onNodeWithText("Question 6").assertExists()
        // The save button sits below the review and must be scrolled to before it is clicked.
        rule.onNodeWithText("Submit and save result").performScrollTo().performClick()
        rule.waitForApp { viewModel.selectedProject().latestQuizAttempt != null }
        return viewModel.selectedProject().latestQuizAttempt!!
    }

    @Test
    fun mediumQuizHasSixQuestionsChoiceFeedbackAndResume() {
        val viewModel = rule.startLearnProject("Photosynthesis")
        val paper = startMediumQuiz(viewModel)
        assertEquals(6, paper.questions.size)
        val first = paper.questions.first()
        assertEquals(InteractiveQuizQuestionKind.MultipleChoice, first.kind)
        // Picking correctAnswer makes the positive feedback appear, which the next lines check.
        rule.onNodeWithText(optionLabel(first, first.correctAnswer!!)).performClick()
        rule.onNodeWithText("Submit this question").performClick()
        rule.onNodeWithText("Keep Going").assertIsDisplayed()
        rule.onNodeWithText("Correct call. Keep this pace.").assertIsDisplayed()
        // Closing an unfinished paper dismisses it; the entry resumes the same paper.
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNodeWithText("Keep Going").assertDoesNotExist()
        rule.onNodeWithText("Quiz").performClick()
        rule.onNodeWithText("Start the first question").performClick()
        rule.onNodeWithText(first.prompt).assertIsDisplayed()
        // Equal ids show that the entry reused the pending paper instead of generating a new one.
        assertEquals(paper.id, viewModel.selectedProject().pendingQuiz!!.id)
    }

    @Test
    fun submitIsGradedByTheServer() {
        val viewModel = rule.startLearnProject("Photosynthesis")
        val paper = startMediumQuiz(viewModel)
        val attempt = answerAllAndSubmit(viewModel, paper)
        assertEquals(6, attempt.results.size)
        assertTrue(attempt.summary, attempt.summary.endsWith("of 6 answers are on target."))
        // A submitted paper is no longer pending.
        assertEquals(null, viewModel.selectedProject().pendingQuiz)
    }

    @Test
    fun noServerSubmitIsGradedLocally() {
        val viewModel = rule.startLearnProject("Photosynthesis")
        val paper = startMediumQuiz(viewModel)
        val attempt = answerAllAndSubmit(viewModel, paper)
        assertEquals(6, attempt.results.size)
        // This only asserts that the summary lacks the wording submitIsGradedByTheServer expects
        // and that the score lies in 0 to 100.
        assertFalse(attempt.summary, attempt.summary.contains("on target"))
        assertTrue(attempt.scorePercent in 0.0..100.0)
    }
}
