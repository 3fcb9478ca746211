/*
 * Holds one quiz question and maps its answers to the choices and labels a learner sees. A new
 * question gets a random UUID id unless one is passed in.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

data class InteractiveQuizQuestion(
    val id: String = UUID.randomUUID().toString(),
    val prompt: String,
    val kind: InteractiveQuizQuestionKind,
    val dimension: SkillDimension,
    val difficulty: QuizDifficulty,
    val focusConcept: String = "",
    val conceptId: String? = null,
    val options: List<String> = emptyList(),
    val correctAnswer: String? = null,
    val expectedKeywords: List<String> = emptyList(),
    val explanation: String,
    val scoreWeight: Double = 1.0,
) {
    fun resolvedOptions(): List<String> {
        return if (kind == InteractiveQuizQuestionKind.TrueFalse) {
            listOf("true", "false")
        } else {
            options
        }
    }

    fun displayText(option: String, language: AppLanguage): String {
        return if (kind == InteractiveQuizQuestionKind.TrueFalse) {
            // Any option other than exactly "true" shows as False, so true/false answers must use
            // the lowercase strings from resolvedOptions.
            language.text(if (option == "true") "正确" else "错误", if (option == "true") "True" else "False")
        } else {
            option
        }
    }
}
