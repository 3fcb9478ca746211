/*
 * Lists four teacher tones with stored raw keys; title gives each tone a Chinese and an English
 * label through AppLanguage.text.
 */
package cn.fenririx.medu.android.data

enum class ProjectTeacherTone(val rawValue: String) {
    Standard("standard"),
    Rational("rational"),
    Lively("lively"),
    Patient("patient");

    fun title(language: AppLanguage): String = when (this) {
        Standard -> language.text("默认", "Default")
        Rational -> language.text("更理性", "More Rational")
        Lively -> language.text("更活泼", "More Lively")
        Patient -> language.text("更耐心", "More Patient")
    }
}
