/*
 * Builds the full-screen editor that creates or edits a learning project. The sheet keeps five
 * state holders keyed on the project id: title, goal text, teacher tone, textbook list and error
 * message. It passes them to the content builders, which read and write them directly. Documents
 * picked in the system picker are loaded on a coroutine into the textbook list. ProjectSaveAction
 * checks the title before handing the fields to a callback shaped like the sheet's onSave, which
 * calls create or update on the view model and then closes the sheet. The pick and remove actions
 * are small function objects, so each button or row gets its own callable.
 */
package cn.fenririx.medu.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.data.ProjectTeacherTone
import cn.fenririx.medu.android.data.ProjectTextbook
import cn.fenririx.medu.android.ui.MeduRootViewModel
import kotlinx.coroutines.launch

/**
 * The full-screen project editor: creates a project when [project] is null, else edits it. A
 * forced sheet has no Cancel and ignores Back.
 */
@Composable
internal fun ProjectEditorSheet(
    project: LearningProject?,
    language: AppLanguage,
    viewModel: MeduRootViewModel,
    forced: Boolean,
    onDismiss: () -> Unit,
) {
    // Keyed on project?.id: opening another project, or switching between null and a project,
    // drops the typed text and reseeds from that project. Recompositions for the same id keep the
    // edits.
    val title = remember(project?.id) { mutableStateOf(project?.title.orEmpty()) }
    // Named assessment but seeded from the project's goal; it is passed as the second argument to
    // both create and update.
    val assessment = remember(project?.id) { mutableStateOf(project?.goal.orEmpty()) }
    // A new project starts on the Standard tone.
    val tone = remember(project?.id) { mutableStateOf(project?.teacherTone ?: ProjectTeacherTone.Standard) }
    val textbooks = remember(project?.id) { mutableStateOf(project?.textbooks.orEmpty()) }
    // Keyed like the fields, so an error shown for one project does not carry over to another.
    val sheetErrorMessage = remember(project?.id) { ProjectEditorSheetErrorMessage() }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // When the user cancels, the picker returns an empty list and nothing is loaded.
    val textbookPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            // The load runs in the composition's coroutine scope, which is cancelled when the
            // sheet leaves composition, so a load still running at that point is dropped.
            coroutineScope.launch { loadTextbooks(language, uris, context, textbooks, sheetErrorMessage) }
        }
    }
    // A null project means create; otherwise the project is updated by its id. In both cases
    // onDismiss runs right after the view model call returns.
    val onSave: (String, String, ProjectTeacherTone, List<ProjectTextbook>) -> Unit = { newTitle, text, newTone, books ->
        if (project == null) {
            viewModel.createProject(newTitle, text, newTone, books)
        } else {
            viewModel.updateProject(project.id, newTitle, text, newTone, books)
        }
        onDismiss()
    }
    // Taps outside never close the sheet. Back press and other dismiss requests close it only when
    // it is not forced.
    Dialog(
        onDismissRequest = { if (!forced) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = !forced,
            dismissOnClickOutside = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = AppBackground) {
            // ProjectEditorContent returns a function, and the trailing () invokes it right here
            // inside the Surface.
            ProjectEditorContent(
                forced, onDismiss, project == null, language, title, sheetErrorMessage, onSave,
                assessment, tone, textbooks, textbookPicker,
            )()
        }
    }
}

/**
 * Save button action: a blank title shows an error and saves nothing; otherwise the trimmed title
 * and the other fields go to onSave.
 */
internal class ProjectSaveAction(
    private val language: AppLanguage,
    private val onSave: (String, String, ProjectTeacherTone, List<ProjectTextbook>) -> Unit,
    private val title: MutableState<String>,
    private val sheetErrorMessage: MutableState<String?>,
    private val assessment: MutableState<String>,
    private val tone: MutableState<ProjectTeacherTone>,
    private val textbooks: MutableState<List<ProjectTextbook>>,
) : () -> Unit {
    override fun invoke() {
        // Only the title is required. For example, "  " trims to empty and stops the save, while "
        // N2 " is saved as "N2".
        val cleanTitle = title.value.trim()
        if (cleanTitle.isEmpty()) {
            sheetErrorMessage.value = language.text("请填写项目名称。", "Please enter a project title.")
            return
        }
        // The error is cleared before saving, so a message left from an earlier blank attempt does
        // not stay on screen.
        sheetErrorMessage.value = null
        // The goal text is trimmed and may be empty. The textbook list is passed as it stands,
        // empty lists included.
        onSave(cleanTitle, assessment.value.trim(), tone.value, textbooks.value)
    }
}

/**
 * Forwards to ProjectEditorLazyColumnContent with the arguments in a different order. The result
 * is a lambda meant to run inside a LazyColumn's item scope.
 */
internal fun ProjectListContent(
    sheetErrorMessage: MutableState<String?>,
    language: AppLanguage,
    title: MutableState<String>,
    isCreate: Boolean,
    assessment: MutableState<String>,
    tone: MutableState<ProjectTeacherTone>,
    textbookPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    textbooks: MutableState<List<ProjectTextbook>>,
): LazyListScope.() -> Unit =
    ProjectEditorLazyColumnContent(language, title, assessment, tone, textbooks, isCreate, textbookPicker, sheetErrorMessage)

/**
 * Plain reads of the holders; called during composition, each read makes the caller recompose when
 * the value changes.
 */
internal fun projectEditorSheetErrorMessage(sheetErrorMessage: MutableState<String?>): String? = sheetErrorMessage.value

internal fun projectEditorTextbooks(textbooks: MutableState<List<ProjectTextbook>>): List<ProjectTextbook> = textbooks.value

@Composable
internal fun ProjectEditorErrorItem(language: AppLanguage, message: String) {
    // The message is drawn in the theme's error colour inside an ordinary section card.
    SectionCard(title = language.text("提示", "Notice")) {
        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Typing a title clears the error shown above it.
 */
@Composable
internal fun ProjectEditorHeaderItem(
    language: AppLanguage,
    title: MutableState<String>,
    sheetErrorMessage: MutableState<String?>,
) {
    SectionCard(title = language.text("项目名称", "Project Title")) {
        // Every keystroke writes the raw, untrimmed text and clears any error; trimming happens
        // only on save.
        OutlinedTextField(
            value = title.value,
            onValueChange = {
                title.value = it
                sheetErrorMessage.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(language.text("例如：日语 N2 备考", "e.g. Japanese N2 exam prep")) },
        )
    }
}

/**
 * A new project asks for a self-assessment; an existing one edits its goal.
 */
@Composable
internal fun ProjectEditorAssessmentItem(
    language: AppLanguage,
    assessment: MutableState<String>,
    isCreate: Boolean,
) {
    // The same field and holder serve both modes; only the card title and the placeholder change
    // with isCreate.
    SectionCard(
        title = if (isCreate) language.text("自我评估", "Self-Assessment") else language.text("学习目标", "Learning Goal")
    ) {
        OutlinedTextField(
            value = assessment.value,
            onValueChange = { assessment.value = it },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
            placeholder = {
                Text(
                    if (isCreate) {
                        language.text("现在的基础、想达到的目标、每周可用时间", "Your current level, your goal, hours per week")
                    } else {
                        language.text("这个项目要达成的目标", "What this project should achieve")
                    }
                )
            },
        )
    }
}

@Composable
internal fun ProjectEditorToneItem(language: AppLanguage, tone: MutableState<ProjectTeacherTone>) {
    SectionCard(title = language.text("老师语气", "Teacher Tone")) {
        // One row per tone, in the enum's declaration order. Selection compares by equality, so
        // the row matching the current tone is the marked one.
        ProjectTeacherTone.entries.forEach { option ->
            SettingsSelectionRow(
                title = option.title(language),
                selected = tone.value == option,
                onClick = { tone.value = option },
            )
        }
    }
}

internal class ProjectEditorTextbookPickAction(
    private val textbookPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        // Document types the picker accepts: PDF, plain text, and RTF under both of its MIME
        // types.
        textbookPicker.launch(arrayOf("application/pdf", "text/plain", "application/rtf", "text/rtf"))
    }
}

internal class ProjectEditorTextbookRemoveAction(
    private val textbooks: MutableState<List<ProjectTextbook>>,
    private val textbook: ProjectTextbook,
) : () -> Unit {
    override fun invoke() {
        // Removes by id, so every entry with that id is dropped, not just this object. An id that
        // is not in the list leaves the contents unchanged.
        textbooks.value = textbooks.value.filterNot { it.id == textbook.id }
    }
}
