/*
 * Shows the delete-node menu text, with the given language picking between the Chinese and English
 * strings.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.fenririx.medu.android.data.AppLanguage

@Composable
internal fun DeleteNodeLabel(language: AppLanguage) {
    Text(language.text("删除节点", "Delete node"))
}
