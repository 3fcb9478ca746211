/*
 * Renders an answer as its question's prompt, then a newline and "Answer:" with the answer. If the
 * paper has no question with that id, the raw question id takes the prompt's place.
 */
package cn.fenririx.medu.android.data

internal class QuizAnswerText(private val paper: InteractiveQuizPaper) :
    (QuizAttemptAnswer) -> CharSequence {
    override fun invoke(answer: QuizAttemptAnswer): CharSequence {
        val question =
            paper.questions.firstOrNull { it.id == answer.questionId }?.prompt ?: answer.questionId
        return "$question\nAnswer: ${answer.answer}"
    }
}
