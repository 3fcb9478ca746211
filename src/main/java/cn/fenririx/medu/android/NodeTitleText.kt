/*
 * Shows a node's title on a single line.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import cn.fenririx.medu.android.data.CognitiveNode

@Composable
internal fun NodeTitleText(
    node: CognitiveNode
) {
    // Titles too long for one line are cut off and end in an ellipsis instead of wrapping.
    Text(
        text = node.title,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
