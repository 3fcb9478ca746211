/*
 * A callback that hands the current answer list to onSubmit; the state is read at click time, not
 * at construction.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import cn.fenririx.medu.android.data.QuizAttemptAnswer

internal class SubmitAction(
    private val onSubmit: (List<QuizAttemptAnswer>) -> Unit,
    private val answers: MutableState<List<QuizAttemptAnswer>>,
) : Function0<Unit> {
    override fun invoke() {
        onSubmit(answers.value)
    }
}
