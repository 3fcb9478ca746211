package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import cn.fenririx.medu.android.data.AppLanguage

// Close icon of the dialog's icon button.
internal fun closeIconContent(
    language: AppLanguage,
): @Composable () -> Unit = {
    Icon(Icons.Default.Close, language.text("\u5173\u95ed", "Close"))
}
