/*
 * Returns a Row-scoped composable lambda that fits a Material3 button's content slot and shows the
 * cancel caption in the chosen language.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage

internal fun MapDetailCancelLabel(language: AppLanguage): @Composable RowScope.() -> Unit = {
    Text(language.text("取消", "Cancel"))
}
