/*
 * Draws the project editor sheet: a header row with a cancel slot, a create-or-edit title and a
 * save button, above a scrolling list of form fields. The save action and the list content are
 * both built from the same MutableState holders for title, assessment, tone, textbooks and the
 * sheet error message. So the values the list edits are the ones the save action receives along
 * with onSave. The textbook picker launcher goes only to the list; isCreate picks the header
 * labels and is passed to the list as well.
 */
package cn.fenririx.medu.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.ProjectTeacherTone
import cn.fenririx.medu.android.data.ProjectTextbook

internal class ProjectEditorContent(
    private val forced: Boolean,
    private val onDismiss: () -> Unit,
    private val isCreate: Boolean,
    private val language: AppLanguage,
    private val title: MutableState<String>,
    private val sheetErrorMessage: MutableState<String?>,
    private val onSave: (String, String, ProjectTeacherTone, List<ProjectTextbook>) -> Unit,
    private val assessment: MutableState<String>,
    private val tone: MutableState<ProjectTeacherTone>,
    private val textbooks: MutableState<List<ProjectTextbook>>,
    private val textbookPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // When forced, no cancel button is shown; a 64 dp spacer keeps the leading slot
                // filled instead.
                if (forced) {
                    Spacer(Modifier.width(64.dp))
                } else {
                    TextButton(onClick = onDismiss) { Text(language.text("取消", "Cancel")) }
                }
                // The weight lets the title take whatever width the two buttons leave, cut to one
                // ellipsized line, so a long label never pushes the save button off the row.
                Text(
                    if (isCreate) {
                        language.text("新增项目", "New Project")
                    } else {
                        language.text("编辑项目", "Edit Project")
                    },
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                // The action is remembered with the state holders and callbacks it is given as
                // keys, so it is rebuilt only when one of those objects is replaced. isCreate is
                // not a key because the action is not given it.
                Button(
                    onClick = remember(title, sheetErrorMessage, language, onSave, assessment, tone, textbooks) {
                        ProjectSaveAction(language, onSave, title, sheetErrorMessage, assessment, tone, textbooks)
                    }
                ) {
                    Text(if (isCreate) language.text("创建", "Create") else language.text("保存", "Save"))
                }
            }
            // The list gets the same state holders as the save action, plus the picker launcher,
            // so its fields and the error message stay in step with what Save uses.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                content = ProjectListContent(sheetErrorMessage, language, title, isCreate, assessment, tone, textbookPicker, textbooks)
            )
        }
    }
}
