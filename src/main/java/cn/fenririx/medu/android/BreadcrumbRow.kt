/*
 * Draws a horizontally scrollable row of pill-shaped buttons, one per breadcrumb pair, as an item
 * inside a lazy list. Tapping a button passes the pair's first value to viewModel.selectFolder,
 * and the pair's second value is the visible label.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.fenririx.medu.android.ui.MeduRootViewModel

/**
 * List order is the left-to-right order on screen, and an empty list renders an empty row.
 */
internal class BreadcrumbRow(
    private val breadcrumbs: List<Pair<String, String>>,
    private val viewModel: MeduRootViewModel,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // horizontalScroll lets a long path scroll sideways instead of wrapping, and
        // rememberScrollState keeps the offset across recompositions.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            breadcrumbs.forEach { breadcrumb ->
                TextButton(
                    onClick = { viewModel.selectFolder(breadcrumb.first) },
                    modifier = Modifier
                        .background(StrongCard, CircleShape)
                        .border(1.dp, AppBorder, CircleShape),
                ) {
                    // Labels stay on one line and end in an ellipsis when too long, so a long name
                    // cannot make the row taller.
                    Text(
                        text = breadcrumb.second,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
