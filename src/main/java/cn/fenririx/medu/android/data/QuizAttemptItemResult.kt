/*
 * Holds the graded outcome of one quiz question: correctness defaults to 1.0 or 0.0 from
 * isCorrect, and feedback defaults to the explanation unless passed explicitly.
 */
package cn.fenririx.medu.android.data

data class QuizAttemptItemResult(
    val questionId: String,
    val prompt: String,
    val userAnswer: String,
    val correctAnswer: String?,
    val isCorrect: Boolean,
    val explanation: String,
    val dimension: SkillDimension,
    val kind: InteractiveQuizQuestionKind = InteractiveQuizQuestionKind.MultipleChoice,
    val focusConcept: String = "",
    val conceptId: String? = null,
    val correctness: Double = if (isCorrect) 1.0 else 0.0,
    val feedback: String = explanation,
)
