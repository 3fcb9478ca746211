/*
 * Builds a chip label of the paper's question count. Number and suffix are joined with no
 * separator, so any space comes from the suffix string.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.InteractiveQuizPaper

internal fun questionCountChipLabel(
    paper: InteractiveQuizPaper,
    language: AppLanguage,
): @Composable () -> Unit = {
    Text("${paper.questions.size}${language.text("\u9898", " Qs")}")
}
