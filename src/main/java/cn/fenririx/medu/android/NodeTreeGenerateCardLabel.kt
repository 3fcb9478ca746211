/*
 * Shows the card-generation menu text, with the given language picking between the Chinese and
 * English strings.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.fenririx.medu.android.data.AppLanguage

@Composable
internal fun GenerateCardLabel(language: AppLanguage) {
    Text(language.text("AI 生成知识卡片", "Generate Card"))
}
