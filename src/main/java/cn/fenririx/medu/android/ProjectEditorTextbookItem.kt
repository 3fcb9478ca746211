/*
 * Renders the textbook part of the project editor as a card titled in the current language,
 * handing the same list state and picker launcher unchanged to the section body.
 */
package cn.fenririx.medu.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.ProjectTextbook

@Composable
internal fun LazyItemScope.ProjectEditorTextbookItem(
    language: AppLanguage,
    textbooks: MutableState<List<ProjectTextbook>>,
    textbookPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>
) {
    SectionCard(
        title = language.text("教材（可选）", "Textbooks (Optional)")
    ) {
        // The body is a ColumnScope extension, so it relies on SectionCard's content lambda
        // supplying a column receiver.
        ProjectEditorTextbookSectionContent(
            language = language,
            textbooks = textbooks,
            textbookPicker = textbookPicker
        )
    }
}
