/*
 * Supplies the item list of the project editor's lazy column as an object that can be passed
 * wherever a LazyListScope content lambda is expected. Each invocation appends up to five items in
 * a fixed order: an error banner when one is present, then the header, assessment, tone and
 * textbook sections. Each item gets the shared language and the MutableState holders it edits, so
 * changes made inside those items land in state owned by the caller.
 */
package cn.fenririx.medu.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.ProjectTeacherTone
import cn.fenririx.medu.android.data.ProjectTextbook

internal class ProjectEditorLazyColumnContent(
    private val language: AppLanguage,
    private val title: MutableState<String>,
    private val assessment: MutableState<String>,
    private val tone: MutableState<ProjectTeacherTone>,
    private val textbooks: MutableState<List<ProjectTextbook>>,
    private val isCreate: Boolean,
    private val textbookPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val sheetErrorMessage: MutableState<String?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyScope: LazyListScope) {
        // The banner item is added only when the lookup yields a non-null message, so when there
        // is no error the header becomes the first item.
        projectEditorSheetErrorMessage(sheetErrorMessage)?.let { message ->
            lazyScope.item {
                ProjectEditorErrorItem(
                    language = language,
                    message = message
                )
            }
        }
        lazyScope.item {
            ProjectEditorHeaderItem(
                language = language,
                title = title,
                sheetErrorMessage = sheetErrorMessage
            )
        }
        lazyScope.item {
            ProjectEditorAssessmentItem(
                language = language,
                assessment = assessment,
                isCreate = isCreate
            )
        }
        lazyScope.item {
            ProjectEditorToneItem(
                language = language,
                tone = tone
            )
        }
        lazyScope.item {
            ProjectEditorTextbookItem(
                language = language,
                textbooks = textbooks,
                textbookPicker = textbookPicker
            )
        }
    }

}
