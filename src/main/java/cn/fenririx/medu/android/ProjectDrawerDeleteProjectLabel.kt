/*
 * Shows the same delete text as the folder label, in the chosen language, and can only be called
 * inside a RowScope.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.fenririx.medu.android.data.AppLanguage

@Composable
internal fun RowScope.DeleteProjectLabel(language: AppLanguage) {
    Text(language.text("删除", "Delete"))
}
