/*
 * Pairs a positive or negative verdict with a message about one answer.
 */
package cn.fenririx.medu.android.data

data class InteractiveQuizImmediateFeedback(
    val isPositive: Boolean,
    val message: String
)
