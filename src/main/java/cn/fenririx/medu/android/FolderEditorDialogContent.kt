/*
 * Renders the folder create/edit dialog body from a name state owned by the caller. The text field
 * writes every keystroke into nameState, and the header's save button reads it back, trimmed, both
 * to enable itself and to pass the name to onSave. isCreate changes only the title and the
 * save-button wording, and language.text chooses between the Chinese and English strings. The
 * component does not close itself: dismissing and saving are only reported through onDismiss and
 * onSave, so the caller must act on them.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.fenririx.medu.android.data.AppLanguage

/**
 * Folder editor body: a header row with dismiss, title and save actions above the form items.
 * Saving is only enabled once the trimmed name is not blank.
 */
@Composable
internal fun FolderEditorDialogContent(
    language: AppLanguage,
    nameState: MutableState<String>,
    onDismiss: () -> Unit,
    isCreate: Boolean,
    onSave: (String) -> Unit,
) {
    // Filling the whole dialog lets the header row keep its natural height while the LazyColumn
    // below takes the remaining space.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TextButton(onClick = onDismiss) { folderEditorDismissLabel(language) }
            // weight(1f) gives the title whatever width the two buttons leave, so a long title is
            // ellipsized instead of pushing Save out of the row.
            Text(
                text = language.text(
                    if (isCreate) "新建文件夹" else "编辑文件夹",
                    if (isCreate) "New Folder" else "Edit Folder",
                ),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The trim is recomputed on every recomposition. A name of only spaces keeps the
            // button disabled, and "  Math " is saved as "Math".
            Button(
                onClick = { onSave(nameState.value.trim()) },
                enabled = nameState.value.trim().isNotBlank(),
            ) { folderEditorSaveLabel(isCreate, language) }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The form rows are added through LazyListScope, so they scroll beneath the fixed
            // header row.
            folderEditorItems(language, nameState)
        }
    }
}

@Composable
private fun folderEditorDismissLabel(language: AppLanguage) = Text(language.text("取消", "Cancel"))

@Composable
private fun folderEditorSaveLabel(isCreate: Boolean, language: AppLanguage) =
    Text(if (isCreate) language.text("创建", "Create") else language.text("保存", "Save"))

/**
 * Adds one item, whose field stores the raw, untrimmed input in nameState. Trimming happens only
 * when saving.
 */
private fun LazyListScope.folderEditorItems(language: AppLanguage, nameState: MutableState<String>) {
    item {
        SectionCard(title = language.text("文件夹名称", "Folder Name")) {
            // singleLine stops Enter from inserting a line break into the folder name.
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
    }
}
