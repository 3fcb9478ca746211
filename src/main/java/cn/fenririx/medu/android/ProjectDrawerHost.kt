/*
 * Implements the full-screen project drawer for one workspace folder at a time, with the menu
 * entries and click handlers for the folders and projects inside it. ProjectDrawerHost derives the
 * current folder, its child folders and its projects from appState. It owns the nullable-id states
 * that say which item's menu, editor, move picker or delete confirm is open, and passes them to
 * ProjectDrawerContent. The menu handlers and action classes only write those ids and close the
 * menu, or call the view model. The host then shows the matching dialog on its next composition by
 * finding the id in appState, and each dialog clears its id when it closes.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.AppPersistedState
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.data.WorkspaceFolder
import cn.fenririx.medu.android.ui.MeduRootViewModel

/**
 * The project drawer, full screen over the app: the folder shown is appState.selectedFolderId
 * (null = top level). Holds the menu, edit, move and delete targets that ProjectDrawerContent
 * passes down, and shows the confirms, the folder editor, the move picker and the project editor
 * they open.
 */
@Composable
internal fun ProjectDrawerHost(
    appState: AppPersistedState,
    selectedProject: LearningProject?,
    language: AppLanguage,
    viewModel: MeduRootViewModel,
    onCreateProject: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Null both at the top level and when selectedFolderId names no folder, so an unknown id
    // behaves like the top level.
    val currentFolder = appState.workspaceFolders.firstOrNull { it.id == appState.selectedFolderId }
    // At the top level currentFolder?.id is null, so this keeps the folders whose parentId is
    // null.
    val childFolders = appState.workspaceFolders.filter { it.parentId == currentFolder?.id }
    // The create-folder flag and the two move targets use rememberSaveable and survive recreation;
    // the two menu ids use plain remember and reset.
    val showCreateFolder = rememberSaveable { mutableStateOf(false) }
    val editingFolderId = ProjectDrawerEditingFolderIdState()
    val deletingFolderId = ProjectDrawerDeletingFolderIdState()
    // Holds the one folder whose dropdown is open, or null when none is open.
    val folderMenuId = remember { mutableStateOf<String?>(null) }
    val movingFolderId = rememberSaveable { mutableStateOf<String?>(null) }
    val deletingProjectId = ProjectDrawerDeletingProjectIdState()
    // Holds the one project whose dropdown is open, or null when none is open.
    val projectMenuId = remember { mutableStateOf<String?>(null) }
    val editingProjectId = ProjectDrawerEditingProjectIdState()
    val movingProjectId = rememberSaveable { mutableStateOf<String?>(null) }

    // usePlatformDefaultWidth = false together with fillMaxSize lets the drawer cover the whole
    // screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = AppBackground) {
            ProjectDrawerContent(
                onCreate = onCreateProject,
                language = language,
                onDismiss = onDismiss,
                visibleProjects = drawerVisibleProjects(appState, currentFolder),
                breadcrumbs = folderPath(appState, currentFolder).map { it.id to it.name },
                viewModel = viewModel,
                currentFolder = currentFolder,
                childFolders = childFolders,
                showCreateFolder = showCreateFolder,
                editingFolderId = editingFolderId,
                deletingFolderId = deletingFolderId,
                appState = appState,
                folderMenuId = folderMenuId,
                movingFolderId = movingFolderId,
                selectedProject = selectedProject,
                deletingProjectId = deletingProjectId,
                projectMenuId = projectMenuId,
                editingProjectId = editingProjectId,
                movingProjectId = movingProjectId,
            )
        }
    }

    // The confirm shows only while deletingProjectId names a project in appState; if that project
    // disappears, the confirm goes with it.
    appState.projects.firstOrNull { it.id == deletingProjectId.value }?.let { project ->
        AlertDialog(
            onDismissRequest = ClearDeletingProjectId(deletingProjectId),
            title = { Text(language.text("删除项目", "Delete Project")) },
            text = { Text(language.text("确定删除「${project.title}」吗？此操作无法撤销。", "Delete \"${project.title}\"? This cannot be undone.")) },
            confirmButton = {
                TextButton(onClick = { deleteProjectFromDrawer(project, viewModel) { deletingProjectId.value = it } }) {
                    DeleteProjectLabel(language)
                }
            },
            dismissButton = { TextButton(onClick = ClearDeletingProjectId(deletingProjectId)) { CancelLabel(language) } },
        )
    }
    // Same pattern for folders; the text warns that subfolders go too and that their projects move
    // to the top level.
    appState.workspaceFolders.firstOrNull { it.id == deletingFolderId.value }?.let { folder ->
        AlertDialog(
            onDismissRequest = { clearFolderDeletion { deletingFolderId.value = it } },
            title = { Text(language.text("删除文件夹", "Delete Folder")) },
            text = {
                Text(
                    language.text(
                        "确定删除「${folder.name}」及其子文件夹吗？其中的项目会移到顶层。",
                        "Delete \"${folder.name}\" and its subfolders? Their projects move to the top level."
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = { deleteFolderFromDrawer(folder, viewModel) { deletingFolderId.value = it } }) {
                    DeleteLabel(language)
                }
            },
            dismissButton = {
                TextButton(onClick = { clearFolderDeletion { deletingFolderId.value = it } }) {
                    with(ProjectDrawerCancelLabel(language)) { invoke() }
                }
            },
        )
    }
    val editingFolder = appState.workspaceFolders.firstOrNull { it.id == editingFolderId.value }
    // One editor serves both create and rename. If the flag and an edit id are both set, rename
    // wins, because isCreate is then false.
    if (showCreateFolder.value || editingFolder != null) {
        // Keyed on the edited folder's id, so switching targets reseeds the name; for a new folder
        // the key is null and the name starts empty.
        val nameState = remember(editingFolder?.id) { mutableStateOf(editingFolder?.name.orEmpty()) }
        // Clears both triggers, so closing works whichever one opened the editor.
        val closeEditor = {
            showCreateFolder.value = false
            editingFolderId.value = null
        }
        Dialog(onDismissRequest = closeEditor, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(modifier = Modifier.fillMaxSize(), color = AppBackground) {
                FolderEditorDialogContent(
                    language = language,
                    nameState = nameState,
                    onDismiss = closeEditor,
                    isCreate = editingFolder == null,
                    onSave = { name ->
                        if (editingFolder == null) viewModel.createFolder(name) else viewModel.renameFolder(editingFolder.id, name)
                        closeEditor()
                    },
                )
            }
        }
    }
    // A project may be moved to any folder in the workspace.
    appState.projects.firstOrNull { it.id == movingProjectId.value }?.let { project ->
        MovePickerDialog(
            language = language,
            title = project.title,
            currentParentId = project.folderId,
            targets = appState.workspaceFolders,
            appState = appState,
            onMoveToParent = { viewModel.moveProjectToParent(project.id) },
            onMoveTo = { folderId -> viewModel.moveProjectToFolder(project.id, folderId) },
            onDismiss = { movingProjectId.value = null },
        )
    }
    // A folder's move targets leave out the folder itself.
    appState.workspaceFolders.firstOrNull { it.id == movingFolderId.value }?.let { folder ->
        MovePickerDialog(
            language = language,
            title = folder.name,
            currentParentId = folder.parentId,
            targets = appState.workspaceFolders.filterNot { it.id == folder.id },
            appState = appState,
            onMoveToParent = { viewModel.moveFolderToParent(folder.id) },
            onMoveTo = { folderId -> viewModel.moveFolderToFolder(folder.id, folderId) },
            onDismiss = { movingFolderId.value = null },
        )
    }
    // Editing an existing project is never forced, so the editor can always be dismissed.
    appState.projects.firstOrNull { it.id == editingProjectId.value }?.let { project ->
        ProjectEditorSheet(project, language, viewModel, forced = false, onDismiss = { editingProjectId.value = null })
    }
}

/** The projects filed directly in the folder (null = top level), in the workspace order. */
private fun drawerVisibleProjects(appState: AppPersistedState, currentFolder: WorkspaceFolder?): List<LearningProject> =
    appState.projects.filter { it.folderId == currentFolder?.id }

/** The folders from the top level down to [folder] itself; empty for the top level. */
private fun folderPath(appState: AppPersistedState, folder: WorkspaceFolder?): List<WorkspaceFolder> =
    generateSequence(folder) { child -> appState.workspaceFolders.firstOrNull { it.id == child.parentId } }
        .toList()
        .reversed()

/**
 * Lists where an item can go: its parent folder (when it is in one), the top level and every
 * target folder other than where it is now. A choice moves it and closes the picker.
 */
@Composable
private fun MovePickerDialog(
    language: AppLanguage,
    title: String,
    currentParentId: String?,
    targets: List<WorkspaceFolder>,
    appState: AppPersistedState,
    onMoveToParent: () -> Unit,
    onMoveTo: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // confirmButton is empty, so Cancel is the only button; each move choice both moves the item
    // and dismisses the picker.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(language.text("移动「$title」到", "Move \"$title\" to")) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Up One Level and Top Level appear only when the item sits inside a folder.
                if (currentParentId != null) {
                    TextButton(onClick = { onMoveToParent(); onDismiss() }, modifier = Modifier.fillMaxWidth()) {
                        Text(language.text("上移一级", "Up One Level"), modifier = Modifier.fillMaxWidth())
                    }
                    TextButton(onClick = { onMoveTo(null); onDismiss() }, modifier = Modifier.fillMaxWidth()) {
                        Text(language.text("顶层", "Top Level"), modifier = Modifier.fillMaxWidth())
                    }
                }
                // The current parent is left out. At the top level currentParentId is null, so no
                // folder is dropped and every target is listed.
                targets.filterNot { it.id == currentParentId }.forEach { folder ->
                    TextButton(onClick = { onMoveTo(folder.id); onDismiss() }, modifier = Modifier.fillMaxWidth()) {
                        // Labels each target with its full path: folder B inside folder A shows as
                        // "A / B".
                        Text(folderPath(appState, folder).joinToString(" / ") { it.name }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { CancelLabel(language) } },
    )
}

/**
 * Invokes the composable that NewProjectIcon(language) returns.
 */
@Composable
internal fun ProjectDrawerCreateIcon(language: AppLanguage) = NewProjectIcon(language)()

@Composable
internal fun RowScope.ProjectDrawerCloseLabel(language: AppLanguage) = with(CloseLabel(language)) { invoke() }

@Composable
internal fun LazyItemScope.ProjectDrawerBreadcrumbs(breadcrumbs: List<Pair<String, String>>, viewModel: MeduRootViewModel) =
    with(BreadcrumbRow(breadcrumbs, viewModel)) { invoke() }

/**
 * Lays out the folder section in a column with 10dp spacing.
 */
@Composable
internal fun ProjectDrawerFolderHeader(
    currentFolder: WorkspaceFolder?,
    language: AppLanguage,
    childFolders: List<WorkspaceFolder>,
    viewModel: MeduRootViewModel,
    showCreateFolder: MutableState<Boolean>,
    editingFolderId: MutableState<String?>,
    deletingFolderId: MutableState<String?>,
    appState: AppPersistedState,
    folderMenuId: MutableState<String?>,
    movingFolderId: MutableState<String?>,
) = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    with(
        ProjectDrawerFolderContent(
            currentFolder, language, childFolders, viewModel, showCreateFolder, editingFolderId,
            deletingFolderId, appState, folderMenuId, movingFolderId,
        )
    ) { invoke() }
}

@Composable
internal fun ProjectDrawerEmptyState(language: AppLanguage) {
    Text(
        text = language.text("这个文件夹里还没有项目。", "No projects in this folder yet."),
        color = MutedText,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Wraps the one project in a single-element list and calls the item lambda with this scope at
 * index 0, the only valid index. The folder's whole visible project list is passed alongside it.
 */
@Composable
internal fun LazyItemScope.ProjectDrawerProjectItem(
    project: LearningProject,
    selectedProject: LearningProject?,
    viewModel: MeduRootViewModel,
    deletingProjectId: MutableState<String?>,
    onDismiss: () -> Unit,
    appState: AppPersistedState,
    projectMenuId: MutableState<String?>,
    currentFolder: WorkspaceFolder?,
    language: AppLanguage,
    editingProjectId: MutableState<String?>,
    movingProjectId: MutableState<String?>,
) = ProjectDrawerItemLambda(
    listOf(project), drawerVisibleProjects(appState, currentFolder), selectedProject, deletingProjectId, viewModel,
    onDismiss, appState, projectMenuId, currentFolder, language, editingProjectId, movingProjectId,
)(this, 0)

@Composable
internal fun RowScope.RenameFolderLabel(language: AppLanguage) {
    Text(language.text("重命名", "Rename"))
}

@Composable
internal fun RowScope.DeleteFolderLabel(language: AppLanguage) {
    Text(language.text("删除文件夹", "Delete Folder"))
}

/**
 * Callback that marks this folder for the delete confirm.
 */
internal class DeleteFolderAction(
    private val folder: WorkspaceFolder,
    private val deletingFolderId: MutableState<String?>,
) : () -> Unit {
    /**
     * Setting the id makes the host show its delete confirm for this folder.
     */
    override fun invoke() {
        deletingFolderId.value = folder.id
    }
}

/**
 * Callback that shows this folder's contents.
 */
internal class OpenFolderAction(
    private val viewModel: MeduRootViewModel,
    private val folder: WorkspaceFolder,
) : () -> Unit {
    /**
     * The drawer shows whichever folder appState.selectedFolderId names, so the view model's
     * resulting state decides what appears next.
     */
    override fun invoke() {
        viewModel.selectFolder(folder.id)
    }
}

/**
 * Opens this folder's menu, or closes it when it is already open.
 */
internal class ToggleFolderMenuAction(
    private val folder: WorkspaceFolder,
    private val folderMenuId: MutableState<String?>,
) : () -> Unit {
    /**
     * Only one id is stored, so at most one folder menu is open. Tapping folder "a" while its menu
     * is open gives null; tapping "b" instead switches the menu to "b".
     */
    override fun invoke() {
        folderMenuId.value = if (folderMenuId.value == folder.id) null else folder.id
    }
}

/**
 * Closes whichever folder menu is open.
 */
internal class DismissFolderMenuAction(
    private val folderMenuId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        folderMenuId.value = null
    }
}

/**
 * One folder's menu: move up and down among its siblings (each only when that neighbour exists),
 * rename, move, move out to the parent (only inside a folder) and delete. Each entry closes the
 * menu.
 */
@Composable
internal fun FolderMenuItems(
    previousSibling: WorkspaceFolder?,
    nextSibling: WorkspaceFolder?,
    folderMenuId: MutableState<String?>,
    editingFolderId: MutableState<String?>,
    folder: WorkspaceFolder,
    movingFolderId: MutableState<String?>,
    currentFolder: WorkspaceFolder?,
    deletingFolderId: MutableState<String?>,
    language: AppLanguage,
    viewModel: MeduRootViewModel,
) {
    // The first sibling has no previous one, so it gets no move-up entry; likewise the last
    // sibling gets no move-down entry.
    if (previousSibling != null) {
        DropdownMenuItem(
            text = { PreviousItemContent(language) },
            onClick = {
                viewModel.reorderFolder(folder.id, previousSibling.id)
                folderMenuId.value = null
            },
        )
    }
    // Move down reorders against the next sibling with placeAfterTarget = true; move up uses the
    // call's default placement against the previous sibling.
    if (nextSibling != null) {
        DropdownMenuItem(
            text = { NextItemContent(language) },
            onClick = {
                viewModel.reorderFolder(folder.id, nextSibling.id, placeAfterTarget = true)
                folderMenuId.value = null
            },
        )
    }
    // Sets the edit id that makes the host show the folder editor in rename mode.
    DropdownMenuItem(
        text = { Text(language.text("重命名", "Rename")) },
        onClick = {
            editingFolderId.value = folder.id
            folderMenuId.value = null
        },
    )
    // Opens the host's move picker for this folder.
    DropdownMenuItem(
        text = { MoveItemContent(language) },
        onClick = {
            movingFolderId.value = folder.id
            folderMenuId.value = null
        },
    )
    // Offered only inside a folder, where there is a parent to move out to.
    if (currentFolder != null) {
        DropdownMenuItem(
            text = { FolderItemContent(language) },
            onClick = {
                viewModel.moveFolderToParent(folder.id)
                folderMenuId.value = null
            },
        )
    }
    // Only marks the folder; nothing is deleted until the host's confirm.
    DropdownMenuItem(
        text = { DeleteItemContent(language) },
        onClick = {
            deletingFolderId.value = folder.id
            folderMenuId.value = null
        },
    )
}

@Composable
internal fun PreviousItemContent(language: AppLanguage) = Text(language.text("上移", "Move up"))

@Composable
internal fun NextItemContent(language: AppLanguage) = Text(language.text("下移", "Move down"))

@Composable
internal fun EditItemContent(language: AppLanguage) = Text(language.text("编辑", "Edit"))

@Composable
internal fun MoveItemContent(language: AppLanguage) = Text(language.text("移动", "Move"))

@Composable
internal fun FolderItemContent(language: AppLanguage) = Text(language.text("移到上一级文件夹", "Move to Parent Folder"))

@Composable
internal fun DeleteItemContent(language: AppLanguage) = Text(language.text("删除", "Delete"))

/**
 * Project menu handler: like the others below, it calls the view model or writes an id, then
 * clears projectMenuId so the menu closes.
 */
internal fun PreviousItemClick(
    viewModel: MeduRootViewModel,
    project: LearningProject,
    previousProject: LearningProject,
    projectMenuId: MutableState<String?>,
) {
    // Uses the default placement, as the folder menu's move up does.
    viewModel.reorderProject(project.id, previousProject.id)
    projectMenuId.value = null
}

internal fun NextItemClick(
    viewModel: MeduRootViewModel,
    project: LearningProject,
    nextProject: LearningProject,
    projectMenuId: MutableState<String?>,
) {
    viewModel.reorderProject(project.id, nextProject.id, placeAfterTarget = true)
    projectMenuId.value = null
}

internal fun EditItemClick(project: LearningProject, projectMenuId: MutableState<String?>, editingProjectId: MutableState<String?>) {
    // The host shows ProjectEditorSheet for this id.
    editingProjectId.value = project.id
    projectMenuId.value = null
}

internal fun MoveItemClick(project: LearningProject, projectMenuId: MutableState<String?>, movingProjectId: MutableState<String?>) {
    // The host shows the move picker, listing every folder, for this id.
    movingProjectId.value = project.id
    projectMenuId.value = null
}

internal fun FolderItemClick(viewModel: MeduRootViewModel, project: LearningProject, projectMenuId: MutableState<String?>) {
    // Moves the project out one level at once, with no picker or confirm.
    viewModel.moveProjectToParent(project.id)
    projectMenuId.value = null
}

internal fun DeleteItemClick(project: LearningProject, projectMenuId: MutableState<String?>, deletingProjectId: MutableState<String?>) {
    // Only marks the project; nothing is deleted until the host's confirm.
    deletingProjectId.value = project.id
    projectMenuId.value = null
}
