/*
 * Lists the three question kinds. Each has a raw string code and a Chinese or English label,
 * chosen through the given AppLanguage.
 */
package cn.fenririx.medu.android.data

enum class InteractiveQuizQuestionKind(val rawValue: String) {
    MultipleChoice("single_choice"),
    TrueFalse("true_false"),
    ShortAnswer("short_answer");

    fun localized(language: AppLanguage): String {
        return when (this) {
            MultipleChoice -> language.text("单选题", "Single Choice")
            TrueFalse -> language.text("判断题", "True / False")
            ShortAnswer -> language.text("简答题", "Short Answer")
        }
    }
}
