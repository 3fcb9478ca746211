/*
 * Shows the delete text in the chosen language; because it extends RowScope, it can only be called
 * inside a row.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.fenririx.medu.android.data.AppLanguage

@Composable
internal fun RowScope.DeleteLabel(language: AppLanguage) {
    Text(language.text("删除", "Delete"))
}
