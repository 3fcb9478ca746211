/*
 * Composable row-content label for the reorder dialog's downward button; it ignores the RowScope
 * and shows one Text captioned through language.text.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage

internal class ReorderChildrenDialogDownLabel(
    private val language: AppLanguage
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(language.text("下移", "Down"))
    }
}
