/*
 * Builds the create-folder button content inside the caller's Row: a folder icon, a 6dp gap, then
 * the localized label.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.fenririx.medu.android.data.AppLanguage

internal class NewFolderLabel(
    private val language: AppLanguage,
) {

    @Composable
    operator fun RowScope.invoke() {
        // contentDescription is null because the text beside the icon already names the action.
        Icon(
            imageVector = Icons.Default.Folder,
            contentDescription = null,
        )
        Spacer(Modifier.width(6.dp))
        Text(language.text("新建文件夹", "New Folder"))
    }
}
