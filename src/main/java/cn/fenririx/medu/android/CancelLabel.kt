package cn.fenririx.medu.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.fenririx.medu.android.data.AppLanguage

@Composable
internal fun RowScope.CancelLabel(language: AppLanguage) {
    // This has a RowScope receiver, so callers must be inside a Row.
    Text(language.text("取消", "Cancel"))
}
