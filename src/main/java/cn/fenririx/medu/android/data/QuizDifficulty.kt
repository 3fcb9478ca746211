/*
 * Defines three quiz difficulty levels, each with a stored lowercase key, a two-language label, a
 * question count, an assessment level and the ordered mix of question kinds to ask.
 */
package cn.fenririx.medu.android.data

enum class QuizDifficulty(val rawValue: String) {
    Easy("easy"),
    Medium("medium"),
    Hard("hard");

    /**
     * Passes both a Chinese and an English label to language.text, which chooses between them.
     */
    fun localized(language: AppLanguage): String {
        return when (this) {
            Easy -> language.text("简单", "Easy")
            Medium -> language.text("中等", "Medium")
            Hard -> language.text("困难", "Hard")
        }
    }

    /**
     * Matches the length of questionKinds for each level: 4, 6 and 8.
     */
    val questionCount: Int
        get() = when (this) {
            Easy -> 4
            Medium -> 6
            Hard -> 8
        }

    /**
     * Rises by one per level, from 2 for Easy to 4 for Hard.
     */
    val assessmentDifficulty: Int
        get() = when (this) {
            Easy -> 2
            Medium -> 3
            Hard -> 4
        }

    /**
     * Each list's length equals questionCount; Hard, for example, yields 3 multiple choice, 2
     * true/false and 3 short answer questions, in that order.
     */
    val questionKinds: List<InteractiveQuizQuestionKind>
        get() = when (this) {
            Easy -> listOf(InteractiveQuizQuestionKind.MultipleChoice, InteractiveQuizQuestionKind.MultipleChoice, InteractiveQuizQuestionKind.TrueFalse, InteractiveQuizQuestionKind.ShortAnswer)
            Medium -> listOf(
                InteractiveQuizQuestionKind.MultipleChoice,
                InteractiveQuizQuestionKind.MultipleChoice,
                InteractiveQuizQuestionKind.MultipleChoice,
                InteractiveQuizQuestionKind.TrueFalse,
                InteractiveQuizQuestionKind.ShortAnswer,
                InteractiveQuizQuestionKind.ShortAnswer,
            )
            Hard -> listOf(
                InteractiveQuizQuestionKind.MultipleChoice,
                InteractiveQuizQuestionKind.MultipleChoice,
                InteractiveQuizQuestionKind.MultipleChoice,
                InteractiveQuizQuestionKind.TrueFalse,
                InteractiveQuizQuestionKind.TrueFalse,
                InteractiveQuizQuestionKind.ShortAnswer,
                InteractiveQuizQuestionKind.ShortAnswer,
                InteractiveQuizQuestionKind.ShortAnswer,
            )
        }
}
