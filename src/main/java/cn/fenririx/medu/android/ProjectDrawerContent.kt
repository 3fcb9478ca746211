/*
 * Builds the project drawer: a fixed header row with create and close actions, then a scrolling
 * list with breadcrumbs, the current folder's header, and one row per visible project or an
 * empty-state message. The drawer holds no state of its own. It draws from lists the caller has
 * already computed and passes the view model on for actions. The MutableState holders it receives
 * go to the folder header and project rows, so those children can set menu, edit, move and delete
 * targets that the caller also sees.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import cn.fenririx.medu.android.data.AppPersistedState
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.data.WorkspaceFolder
import cn.fenririx.medu.android.ui.MeduRootViewModel

@Composable
internal fun ProjectDrawerContent(
    onCreate: () -> Unit,
    language: AppLanguage,
    onDismiss: () -> Unit,
    visibleProjects: List<LearningProject>,
    breadcrumbs: List<Pair<String, String>>,
    viewModel: MeduRootViewModel,
    currentFolder: WorkspaceFolder?,
    childFolders: List<WorkspaceFolder>,
    showCreateFolder: MutableState<Boolean>,
    editingFolderId: MutableState<String?>,
    deletingFolderId: MutableState<String?>,
    appState: AppPersistedState,
    folderMenuId: MutableState<String?>,
    movingFolderId: MutableState<String?>,
    selectedProject: LearningProject?,
    deletingProjectId: MutableState<String?>,
    projectMenuId: MutableState<String?>,
    editingProjectId: MutableState<String?>,
    movingProjectId: MutableState<String?>
): Unit = androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxSize()) {
    // The header row sits outside the LazyColumn, so it stays put while the list below it scrolls.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        IconButton(onClick = onCreate) { ProjectDrawerCreateIcon(language) }
        // weight(1f) gives the title only the width the two buttons leave, so a long title is cut
        // to one ellipsized line instead of pushing them off.
        Text(
            text = language.text("学习项目", "Learning Projects"),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium
        )
        TextButton(onClick = onDismiss) { ProjectDrawerCloseLabel(language) }
    }
    // Inside the Column, fillMaxSize takes the height left below the header row.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(
            horizontal = 18.dp,
            vertical = 12.dp
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The breadcrumbs and folder header are the first two items and appear even when no
        // projects are visible.
        item {
            ProjectDrawerBreadcrumbs(breadcrumbs = breadcrumbs, viewModel = viewModel)
        }
        item {
            ProjectDrawerFolderHeader(
                currentFolder = currentFolder,
                language = language,
                childFolders = childFolders,
                viewModel = viewModel,
                showCreateFolder = showCreateFolder,
                editingFolderId = editingFolderId,
                deletingFolderId = deletingFolderId,
                appState = appState,
                folderMenuId = folderMenuId,
                movingFolderId = movingFolderId
            )
        }
        // The empty-state item is added only for an empty list, and the items call below then adds
        // nothing.
        if (visibleProjects.isEmpty()) {
            item { ProjectDrawerEmptyState(language) }
        }
        // Keying by project id keeps each row's remembered state with its project when the list
        // changes; a duplicate id makes LazyColumn throw.
        items(
            items = visibleProjects,
            key = { project -> project.id }
        ) { project ->
            ProjectDrawerProjectItem(
                project = project,
                selectedProject = selectedProject,
                viewModel = viewModel,
                deletingProjectId = deletingProjectId,
                onDismiss = onDismiss,
                appState = appState,
                projectMenuId = projectMenuId,
                currentFolder = currentFolder,
                language = language,
                editingProjectId = editingProjectId,
                movingProjectId = movingProjectId
            )
        }
    }
}
