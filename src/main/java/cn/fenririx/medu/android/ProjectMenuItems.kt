/*
 * Renders the action entries of one learning project's dropdown menu in a fixed order: previous,
 * next, edit, move, folder and delete. Each label comes from an entry-specific content function
 * given the app language, and each click goes to a matching click function. The state holders are
 * shared with the caller, so any change a click function makes to them is seen by whoever owns
 * them.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.data.WorkspaceFolder
import cn.fenririx.medu.android.ui.MeduRootViewModel

/**
 * The neighbouring projects and the current folder decide which optional entries appear.
 */
internal class ProjectMenuItems(
    private val previousProject: LearningProject?,
    private val nextProject: LearningProject?,
    private val currentFolder: WorkspaceFolder?,
    private val language: AppLanguage,
    private val viewModel: MeduRootViewModel,
    private val project: LearningProject,
    private val projectMenuId: MutableState<String?>,
    private val editingProjectId: MutableState<String?>,
    private val movingProjectId: MutableState<String?>,
    private val deletingProjectId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Only shown when a project comes before this one; the smart-cast non-null neighbour is
        // passed to the click function.
        if (previousProject != null) {
            DropdownMenuItem(
                text = { PreviousItemContent(language) },
                onClick = { PreviousItemClick(viewModel, project, previousProject, projectMenuId) },
            )
        }
        if (nextProject != null) {
            DropdownMenuItem(
                text = { NextItemContent(language) },
                onClick = { NextItemClick(viewModel, project, nextProject, projectMenuId) },
            )
        }
        // Edit, move and delete are always offered, and each click function gets the state holder
        // for its own action.
        DropdownMenuItem(
            text = { EditItemContent(language) },
            onClick = { EditItemClick(project, projectMenuId, editingProjectId) },
        )
        DropdownMenuItem(
            text = { MoveItemContent(language) },
            onClick = { MoveItemClick(project, projectMenuId, movingProjectId) },
        )
        // Only offered when the project sits inside a folder
        if (currentFolder != null) {
            DropdownMenuItem(
                text = { FolderItemContent(language) },
                onClick = { FolderItemClick(viewModel, project, projectMenuId) },
            )
        }
        DropdownMenuItem(
            text = { DeleteItemContent(language) },
            onClick = { DeleteItemClick(project, projectMenuId, deletingProjectId) },
        )
    }
}
