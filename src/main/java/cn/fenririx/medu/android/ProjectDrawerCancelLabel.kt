/*
 * Holds a language and shows the cancel text in it when invoked as a composable inside a RowScope,
 * such as button content.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage

internal class ProjectDrawerCancelLabel(
    private val language: AppLanguage,
) {

    @Composable
    operator fun RowScope.invoke() {
        Text(language.text("取消", "Cancel"))
    }
}
