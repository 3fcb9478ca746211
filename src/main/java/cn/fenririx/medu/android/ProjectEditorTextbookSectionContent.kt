/*
 * Builds the textbook section body: an upload row that starts the document picker, then either a
 * muted placeholder or one card per textbook. Each card shows the textbook name on one line and
 * its excerpt on up to two, both cut with an ellipsis, beside a close button. Picking and removal
 * are handed to action objects that receive the launcher or the shared list state, so this code
 * only reads the textbooks and never edits the list itself.
 */
package cn.fenririx.medu.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.ProjectTextbook

@Composable
internal fun ColumnScope.ProjectEditorTextbookSectionContent(
    language: AppLanguage,
    textbooks: MutableState<List<ProjectTextbook>>,
    textbookPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>
) {
    // The launcher is wrapped in an action object so it can be passed directly as the row's click
    // handler.
    val textbookPickerHandler = ProjectEditorTextbookPickAction(
        textbookPicker = textbookPicker
    )
    SettingsActionRow(
        title = language.text("上传教材", "Upload textbook"),
        icon = Icons.Default.UploadFile,
        onClick = textbookPickerHandler
    )
    // An empty result shows a hint instead of any cards; the list is fetched again through the
    // same helper for the non-empty branch.
    if (projectEditorTextbooks(textbooks).isEmpty()) {
        Text(
            text = language.text("未上传教材", "No textbook uploaded"),
            color = MutedText,
            style = MaterialTheme.typography.bodySmall
        )
    } else {
        projectEditorTextbooks(textbooks).forEach { textbook ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(StrongCard, CompactShape)
                    .border(1.dp, AppBorder, CompactShape)
                    .padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A weight of 1f gives the text column all the width left after the spacing and
                // the close button, so long names truncate instead of pushing the button off the
                // card.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        text = textbook.name,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = textbook.excerpt,
                        color = MutedText,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Keyed on both the state holder and the textbook, the remove action is rebuilt
                // only when either changes, so each card's button keeps a handler bound to its own
                // entry.
                val onClick = remember(textbooks, textbook) {
                    ProjectEditorTextbookRemoveAction(
                        textbooks = textbooks,
                        textbook = textbook
                    )
                }
                IconButton(onClick = onClick) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null
                    )
                }
            }
        }
    }
}
