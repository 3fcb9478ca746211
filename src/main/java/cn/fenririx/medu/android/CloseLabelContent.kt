package cn.fenririx.medu.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.fenririx.medu.android.data.AppLanguage

// Label of the dialog's close text button.
internal fun closeLabelContent(
    language: AppLanguage,
): @Composable RowScope.() -> Unit = {
    Text(text = language.text("\u5173\u95ed", "Close"))
}
