/*
 * User settings whose defaults are the DeepSeek provider and model, the mentor teaching style and
 * Simplified Chinese.
 */
package cn.fenririx.medu.android.data

data class AppSettings(
    val provider: ModelProvider = ModelProvider.DeepSeek,
    val deepSeekModel: String = "deepseek-v4-flash",
    val teachingStyle: TeachingStyle = TeachingStyle.Mentor,
    val appLanguage: AppLanguage = AppLanguage.SimplifiedChinese,
)
