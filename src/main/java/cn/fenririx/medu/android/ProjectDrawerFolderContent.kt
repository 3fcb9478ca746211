/*
 * Renders the folder section of a project drawer as a Compose column: a back row, folder actions,
 * and one clickable card per child folder. The composable takes no state of its own. It reads the
 * values it was built with and passes the shared MutableState holders into small action objects,
 * which write folder ids or flags back into them. The holders are owned by the caller, so any
 * change an action makes is seen by whoever else reads that same holder. Each card's overflow menu
 * opens when the single shared menu-id holder matches that card's folder id.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.AppPersistedState
import cn.fenririx.medu.android.data.WorkspaceFolder
import cn.fenririx.medu.android.ui.MeduRootViewModel

/**
 * All inputs are fixed at construction. A new instance is needed to show a different folder or
 * child list, while the MutableState holders carry every change made from the UI.
 */
internal class ProjectDrawerFolderContent(
    private val currentFolder: WorkspaceFolder?,
    private val language: AppLanguage,
    private val childFolders: List<WorkspaceFolder>,
    private val viewModel: MeduRootViewModel,
    private val showCreateFolder: MutableState<Boolean>,
    private val editingFolderId: MutableState<String?>,
    private val deletingFolderId: MutableState<String?>,
    private val appState: AppPersistedState,
    private val folderMenuId: MutableState<String?>,
    private val movingFolderId: MutableState<String?>,
) {

    @Composable
    operator fun ColumnScope.invoke() {
                // The parent-navigation row and the rename and delete buttons all depend on a
                // current folder. When it is null, only the create button and the child list are
                // shown.
                if (currentFolder != null) {
                    SettingsActionRow(
                        title = language.text("返回上级文件夹", "Back to Parent Folder"),
                        icon = Icons.AutoMirrored.Filled.ArrowBack,
                        onClick = SelectParentFolder(viewModel, currentFolder)
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = ShowCreateFolderAction(showCreateFolder)) {
                        // NewFolderLabel's invoke is called with that object as the receiver
                        // inside the button's content.
                        with(NewFolderLabel(language)) { invoke() }
                    }
                    if (currentFolder != null) {
                        TextButton(onClick = EditFolderAction(currentFolder, editingFolderId)) {
                            RenameFolderLabel(language)
                        }
                        TextButton(onClick = DeleteFolderAction(currentFolder, deletingFolderId)) {
                            DeleteFolderLabel(language)
                        }
                    }
                }
                // With no children, a single muted hint line replaces the list, so the drawer
                // never shows an empty gap.
                if (childFolders.isEmpty()) {
                    Text(
                        text = language.text("当前文件夹没有子文件夹。", "This folder has no child folders."),
                        color = MutedText,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    childFolders.forEach { folder ->
                        val siblingIndex = childFolders.indexOfFirst { sibling -> sibling.id == folder.id }
                        val previousSibling = childFolders.getOrNull(siblingIndex - 1)
                        val nextSibling = childFolders.getOrNull(siblingIndex + 1)
                        // Both counts scan the whole persisted state but only match direct
                        // children. A folder holding two subfolders, each with one project, reads
                        // "0 projects, 2 folders".
                        val nestedFolderCount = appState.workspaceFolders.count { candidate -> candidate.parentId == folder.id }
                        val nestedProjectCount = appState.projects.count { candidate -> candidate.folderId == folder.id }
                        // A tap anywhere on the card opens the folder. The overflow IconButton
                        // handles its own click, so tapping it toggles the menu instead.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(CompactShape)
                                .background(StrongCard)
                                .border(1.dp, AppBorder, CompactShape)
                                .clickable(onClick = OpenFolderAction(viewModel, folder))
                                .padding(horizontal = 12.dp, vertical = 11.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.Folder, contentDescription = null, tint = MutedText)
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(folder.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(
                                    language.text("$nestedProjectCount 个项目，$nestedFolderCount 个文件夹", "$nestedProjectCount projects, $nestedFolderCount folders"),
                                    color = MutedText,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, tint = MutedText)
                            Box {
                                IconButton(
                                    onClick = ToggleFolderMenuAction(folder, folderMenuId),
                                    content = { Icon(Icons.Default.MoreVert, contentDescription = null) }
                                )
                                // All cards share one menu-id holder, so at most one card's menu
                                // can be expanded at a time. Writing another folder's id closes
                                // the previous menu.
                                DropdownMenu(
                                    expanded = folderMenuId.value == folder.id,
                                    onDismissRequest = DismissFolderMenuAction(folderMenuId)
                                ) {
                                    // The null neighbours of the first and last cards are passed
                                    // straight through to the menu items.
                                    FolderMenuItems(previousSibling, nextSibling, folderMenuId, editingFolderId, folder, movingFolderId, currentFolder, deletingFolderId, language, viewModel)
                                }
                            }
                        }
                    }
                }
    }
}
