/*
 * Composable lambda drawing the back arrow for the previous-page button; the auto-mirrored icon
 * flips in right-to-left layouts, and the content description follows the app language.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage

private class PreviousPageIcon(private val language: AppLanguage) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            language.text("上一页", "Previous page"),
        )
    }
}
