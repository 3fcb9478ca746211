/*
 * Renders the fit-view menu label, handing Chinese and English text to the language to choose
 * between.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage

@Composable
internal fun FitViewLabel(
    language: AppLanguage
) {
    Text(language.text("适配视图", "Fit View"))
}
