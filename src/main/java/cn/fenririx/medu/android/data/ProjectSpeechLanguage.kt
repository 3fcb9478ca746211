/*
 * Lists eight speech languages, each with a stored raw key, a Chinese display name and an English
 * name kept as qwenLanguageType.
 */
package cn.fenririx.medu.android.data

enum class ProjectSpeechLanguage(
    val rawValue: String,
    val localizedNameZh: String,
    val qwenLanguageType: String,
) {
    Chinese("chinese", "中文", "Chinese"),
    English("english", "英语", "English"),
    French("french", "法语", "French"),
    Japanese("japanese", "日语", "Japanese"),
    Spanish("spanish", "西班牙语", "Spanish"),
    German("german", "德语", "German"),
    Korean("korean", "韩语", "Korean"),
    Italian("italian", "意大利语", "Italian"),
}
