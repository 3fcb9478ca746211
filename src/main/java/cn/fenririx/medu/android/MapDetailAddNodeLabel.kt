/*
 * Returns a composable lambda that shows the add-node caption in Chinese or English, as chosen by
 * the given language.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage

internal fun MapDetailAddNodeLabel(language: AppLanguage): @Composable () -> Unit = {
    Text(language.text("新增节点", "Add Node"))
}
