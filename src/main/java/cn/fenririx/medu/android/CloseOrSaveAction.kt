/*
 * Wraps the close-or-save decision as a no-argument callback that reads the shared state only when
 * it is invoked, not when it is built.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import cn.fenririx.medu.android.data.QuizAttemptAnswer
import cn.fenririx.medu.android.data.QuizAttemptSummary

internal class CloseOrSaveAction(
    private val onSubmit: (List<QuizAttemptAnswer>) -> Unit,
    private val onDismiss: () -> Unit,
    private val finalSummary: MutableState<QuizAttemptSummary?>,
    private val answers: MutableState<List<QuizAttemptAnswer>>,
) : Function0<Unit> {
    override fun invoke() {
        closeOrSave(onSubmit, onDismiss, finalSummary, answers)
    }
}

/**
 * A graded paper hands its answers back through onSubmit; an unfinished one is only dismissed.
 */
internal fun closeOrSave(
    onSubmit: (List<QuizAttemptAnswer>) -> Unit,
    onDismiss: () -> Unit,
    finalSummary: MutableState<QuizAttemptSummary?>,
    answers: MutableState<List<QuizAttemptAnswer>>,
) {
    // Only the null check on finalSummary picks the branch. Answers are read at call time, so
    // onSubmit gets the latest list, even an empty one.
    if (finalSummary.value != null) onSubmit(answers.value) else onDismiss()
}
