/*
 * Composable label for the title row's move-down menu entry, showing one Text whose caption is
 * chosen through language.text.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage

internal class SavedCardTitleRowMoveDownLabel(
    private val language: AppLanguage
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(language.text("下移", "Move Down"))
    }
}
