/*
 * Draws one project row of a lazy list in the navigation drawer and turns taps on it into
 * view-model calls or changes to shared state. The composable is a class built with the row's data
 * and callbacks and called with an index into items. Four MutableState<String?> holders are shared
 * with the caller. Each holds the id of the project whose menu, rename, move or delete flow is
 * active, so every row reads and writes the same holders. A tap selects the project and closes the
 * drawer, a long press marks it for deletion, and the overflow button opens that row's menu.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.AppPersistedState
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.data.WorkspaceFolder
import cn.fenririx.medu.android.ui.MeduRootViewModel

class ProjectDrawerItemLambda(
    private val items: List<LearningProject>,
    private val visibleProjects: List<LearningProject>,
    private val selectedProject: LearningProject?,
    private val deletingProjectIdDelegate: MutableState<String?>,
    private val viewModel: MeduRootViewModel,
    private val onDismiss: () -> Unit,
    private val appState: AppPersistedState,
    private val projectMenuIdDelegate: MutableState<String?>,
    private val currentFolder: WorkspaceFolder?,
    private val language: AppLanguage,
    private val editingProjectIdDelegate: MutableState<String?>,
    private val movingProjectIdDelegate: MutableState<String?>,
) {
    /**
     * index must be a valid position in items, since items[index] throws otherwise; scope is taken
     * to match the lazy item signature and is not used in the body.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ): Unit {
        val project = items[index]
                            // Neighbours in the visible order, used for moving the project up or down.
                            val position = visibleProjects.indexOfFirst { item -> item.id == project.id }
                            // getOrNull gives null past either end, so the first visible project
                            // has no previous neighbour and the last has no next one; so "Move up" and
                            // "Move down" are left out of the menu there.
                            val previousProject = visibleProjects.getOrNull(position - 1)
                            val nextProject = visibleProjects.getOrNull(position + 1)
                            // The row counts as selected only when its id equals the selected
                            // project's id; with no selected project the comparison is against
                            // null.
                            val selected = project.id == selectedProject?.id
                            // combinedClickable sits before padding, so the whole padded area
                            // reacts to taps and long presses, not just the inner content.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(if (selected) SoftGray else CardBackground, CompactShape)
                                    .border(1.dp, AppBorder, CompactShape)
                                    .combinedClickable(
                                        onClick = {
                                            viewModel.selectProject(project.id)
                                            onDismiss()
                                        },
                                        onLongClick = {
                                            deletingProjectIdDelegate.value = project.id
                                        },
                                    )
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                AvatarLetter(project.title)
                                Spacer(Modifier.width(10.dp))
                                // weight(1f) lets the text column take the width left after the
                                // avatar and the menu button, so long titles do not push the
                                // button off the row.
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.Top,
                                ) {
                                    Text(
                                        project.title,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    // Finds the folder name by matching the project's folderId; if
                                    // no folder has that id, the name is null.
                                    val folderName = appState.workspaceFolders.firstOrNull { folder -> folder.id == project.folderId }?.name
                                    // listOfNotNull drops whichever part is null, so a label
                                    // "3/10" with folder "Math" shows "3/10 · Math", and with no
                                    // folder just "3/10".
                                    Text(
                                        listOfNotNull(project.progressLabel, folderName).joinToString(" · "),
                                        color = MutedText,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // The Box anchors the dropdown to the button, so the menu opens
                                // next to it rather than at the row's edge.
                                Box(contentAlignment = Alignment.TopStart) {
                                    IconButton(
                                        onClick = { projectMenuIdDelegate.value = project.id },
                                    ) {
                                        Icon(Icons.Rounded.MoreVert, contentDescription = null)
                                    }
                                    // Only one row's menu can be open at a time because expanded
                                    // compares against a single shared id, and dismissing clears
                                    // it to null.
                                    DropdownMenu(
                                        expanded = projectMenuIdDelegate.value == project.id,
                                        onDismissRequest = { projectMenuIdDelegate.value = null },
                                    ) {
                                        // The menu content is built as an object and then called
                                        // with this dropdown's column scope, and it receives all
                                        // four shared holders.
                                        ProjectMenuItems(
                                            previousProject, nextProject, currentFolder, language, viewModel, project,
                                            projectMenuIdDelegate, editingProjectIdDelegate, movingProjectIdDelegate, deletingProjectIdDelegate,
                                        )(this)
                                    }
                                }
                            }
    }
}
