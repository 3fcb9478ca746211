/*
 * Shows the reorder-children menu text, with the given language picking between the Chinese and
 * English strings.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.fenririx.medu.android.data.AppLanguage

@Composable
internal fun ReorderChildrenLabel(language: AppLanguage) {
    Text(language.text("排序子节点", "Reorder Children"))
}
