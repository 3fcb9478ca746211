/*
 * Builds a chip label that shows the paper's topic text as it is, with no language selection.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.fenririx.medu.android.data.InteractiveQuizPaper

internal fun topicChipLabel(
    paper: InteractiveQuizPaper,
): @Composable () -> Unit = {
    Text(paper.topic)
}
