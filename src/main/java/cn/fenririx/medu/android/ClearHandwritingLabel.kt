/*
 * Renders the clear-handwriting menu label, handing Chinese and English text to the language to
 * choose between.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage

@Composable
internal fun ClearHandwritingLabel(
    language: AppLanguage
) {
    Text(language.text("清空手写批注", "Clear Handwriting"))
}
