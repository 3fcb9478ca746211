/*
 * Names five skill areas that each question result is tagged with, each carrying a lowercase key
 * and a Chinese and English display label.
 */
package cn.fenririx.medu.android.data

enum class SkillDimension(val rawValue: String) {
    Fundamentals("fundamentals"),
    Application("application"),
    Reasoning("reasoning"),
    Retention("retention"),
    Transfer("transfer");

    fun localized(language: AppLanguage): String {
        return when (this) {
            Fundamentals -> language.text("基础", "Fundamentals")
            Application -> language.text("应用", "Application")
            Reasoning -> language.text("推理", "Reasoning")
            Retention -> language.text("记忆", "Retention")
            Transfer -> language.text("迁移", "Transfer")
        }
    }
}
