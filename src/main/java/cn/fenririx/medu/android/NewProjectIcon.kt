/*
 * Shows the new-project action as an icon alone, with no visible text.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage

internal class NewProjectIcon(
    private val language: AppLanguage,
) {

    @Composable
    operator fun invoke() {
        // With no text beside the icon, this localized description is its only accessible label.
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = language.text("新增项目", "New Project"),
        )
    }
}
