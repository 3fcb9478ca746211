/*
 * Builds a chip label that shows the paper's difficulty, with the current language passed to its
 * localized text.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.InteractiveQuizPaper

internal fun difficultyChipLabel(
    paper: InteractiveQuizPaper,
    language: AppLanguage,
): @Composable () -> Unit = {
    Text(paper.difficulty.localized(language))
}
