/*
 * Pairs a quiz question id with the answer given for it.
 */
package cn.fenririx.medu.android.data

data class QuizAttemptAnswer(
    val questionId: String,
    val answer: String,
)
