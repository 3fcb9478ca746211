package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage

/** Label of the edge menu entry that opens the linked relationship card. */
@Composable
internal fun GraphEdgeActionButtonLabel(language: AppLanguage) {
    // The Chinese text comes first and the English second, as in the other labels.
    Text(language.text("打开关系卡片", "Open Relationship Card"))
}
