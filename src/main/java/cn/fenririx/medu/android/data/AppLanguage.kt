/*
 * Lists the supported languages, each pairing a stored raw key with a display title.
 */
package cn.fenririx.medu.android.data

enum class AppLanguage(
    val rawValue: String,
    val title: String
) {
    SimplifiedChinese("simplifiedChinese", "简体中文"),
    English("english", "English"),
    Japanese("japanese", "日本語"),
    Korean("korean", "한국어"),
    French("french", "Français"),
    Spanish("spanish", "Español");

    /**
     * Only English returns en; every other language, Japanese and French included, gets zh.
     */
    fun text(zh: String, en: String): String =
        if (this == English) en else zh

    companion object {
        /**
         * A null or unmatched raw value falls back to SimplifiedChinese.
         */
        fun fromRaw(raw: String?): AppLanguage =
            entries.firstOrNull { it.rawValue == raw } ?: SimplifiedChinese
    }
}
