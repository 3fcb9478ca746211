/*
 * Shows the move-node menu text, with the given language picking between the Chinese and English
 * strings.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.fenririx.medu.android.data.AppLanguage

@Composable
internal fun MoveNodeLabel(language: AppLanguage) {
    Text(language.text("移动节点", "Move Node"))
}
