/*
 * Pure transforms over a folder tree of projects: each function takes an AppPersistedState and
 * returns a changed copy, or the same state when the input is rejected. Folders point to their
 * parent through parentId, and descendantFolderIds walks those links to collect a whole branch.
 * Deletes use that branch to act on every subfolder, and moves use it to keep a folder out of its
 * own subtree. Each accepted change stamps schemaVersion 4, and callers must keep the returned
 * state because nothing is mutated in place.
 */
package cn.fenririx.medu.android.data

object WorkspaceOrganizer {
    fun createFolder(
        state: AppPersistedState,
        name: String,
        parentFolderId: String? = state.selectedFolderId
    ): AppPersistedState {
        val cleanName = sanitizeFolderName(name)
        // A name of only whitespace sanitizes to blank, so no folder is created.
        if (cleanName.isBlank()) return state
        // A parent id that matches no folder turns into null, which places the new folder at the
        // top level instead of failing.
        val parentId = parentFolderId?.takeIf { id -> state.workspaceFolders.any { it.id == id } }
        val folder = WorkspaceFolder(name = cleanName, parentId = parentId)
        // The new folder becomes the selection, so later createFolder calls that rely on the
        // default parent nest inside it.
        return state.copy(
            schemaVersion = 4,
            workspaceFolders = state.workspaceFolders + folder,
            selectedFolderId = folder.id
        )
    }

    fun renameFolder(state: AppPersistedState, folderId: String, name: String): AppPersistedState {
        val cleanName = sanitizeFolderName(name)
        if (cleanName.isBlank()) return state
        val now = System.currentTimeMillis()
        // An unknown folderId matches nothing, yet the copy is still stamped schemaVersion 4.
        return state.copy(schemaVersion = 4, workspaceFolders = state.workspaceFolders.map { folder ->
            if (folder.id == folderId) folder.copy(name = cleanName, updatedAt = now) else folder
        })
    }

    fun deleteFolder(state: AppPersistedState, folderId: String): AppPersistedState {
        // The set holds the folder itself plus every descendant, and it is empty only when
        // folderId matches no folder.
        val targetIds = descendantFolderIds(state.workspaceFolders, folderId)
        if (targetIds.isEmpty()) return state
        // The deleted folder's parent becomes the fallback selection only if that parent is
        // outside the deleted set and still exists; otherwise the fallback is null.
        val fallbackFolderId = state.workspaceFolders
            .firstOrNull { it.id == folderId }
            ?.parentId
            ?.takeIf { id -> id !in targetIds && state.workspaceFolders.any { it.id == id } }
        // The selection is kept unless it points into the deleted branch.
        val nextSelectedFolderId =
            if (state.selectedFolderId !in targetIds) state.selectedFolderId else fallbackFolderId
        return state.copy(
            schemaVersion = 4,
            selectedFolderId = nextSelectedFolderId,
            workspaceFolders = state.workspaceFolders.filterNot { it.id in targetIds },
            projects = state.projects.map { project ->
                if (project.folderId in targetIds) {
                    project.copy(folderId = null, updatedAt = System.currentTimeMillis())
                } else {
                    project
                }
            }
        )
    }

    fun moveProjectToFolder(state: AppPersistedState, projectId: String, folderId: String?): AppPersistedState {
        // A folder id that matches no folder becomes null, so the project lands at the top level.
        val targetFolderId = folderId?.takeIf { id -> state.workspaceFolders.any { it.id == id } }
        return state.copy(schemaVersion = 4, projects = state.projects.map { project ->
            if (project.id == projectId) {
                project.copy(folderId = targetFolderId, updatedAt = System.currentTimeMillis())
            } else {
                project
            }
        })
    }

    fun moveProjectToParent(state: AppPersistedState, projectId: String): AppPersistedState {
        val project = state.projects.firstOrNull { it.id == projectId } ?: return state
        // A project already at the top level has no parent to move to.
        val currentFolderId = project.folderId ?: return state
        val parentFolderId = state.workspaceFolders
            .firstOrNull { it.id == currentFolderId }
            ?.parentId
        return moveProjectToFolder(state, projectId, parentFolderId)
    }

    fun moveFolderToParent(state: AppPersistedState, folderId: String): AppPersistedState {
        val currentFolder = state.workspaceFolders.firstOrNull { it.id == folderId } ?: return state
        val currentParentId = currentFolder.parentId ?: return state
        // When the parent is itself top-level, grandParentId is null and the folder moves to the
        // top level.
        val grandParentId = state.workspaceFolders.firstOrNull { it.id == currentParentId }?.parentId
        return moveFolderToFolder(state, folderId, grandParentId)
    }

    fun moveFolderToFolder(
        state: AppPersistedState,
        folderId: String,
        parentFolderId: String?
    ): AppPersistedState {
        val folder = state.workspaceFolders.firstOrNull { it.id == folderId } ?: return state
        // The descendant set also contains folderId itself.
        val descendantIds = descendantFolderIds(state.workspaceFolders, folderId)
        val targetParentId = parentFolderId
        // A folder cannot be moved into itself, one of its descendants or a missing folder
        if (targetParentId != null &&
            (
                targetParentId == folder.id ||
                    targetParentId in descendantIds ||
                    state.workspaceFolders.none { it.id == targetParentId }
                )
        ) return state
        // When the parent is unchanged, the state is returned as is, so updatedAt is not bumped.
        if (folder.parentId == targetParentId) return state
        val now = System.currentTimeMillis()
        return state.copy(schemaVersion = 4, workspaceFolders = state.workspaceFolders.map { current ->
            if (current.id == folderId) {
                current.copy(parentId = targetParentId, updatedAt = now)
            } else {
                current
            }
        })
    }

    fun reorderProject(
        state: AppPersistedState,
        draggedProjectId: String,
        targetProjectId: String,
        placeAfterTarget: Boolean = false
    ): AppPersistedState {
        if (draggedProjectId == targetProjectId) return state
        val currentIndex = state.projects.indexOfFirst { it.id == draggedProjectId }
        if (currentIndex == -1 || state.projects.none { it.id == targetProjectId }) return state
        val reordered = state.projects.toMutableList()
        // Removing the dragged item first shifts the later indices. For example, dragging A after
        // C in [A, B, C] gives [B, C], then targetIndex 1, then insertion at 2, giving [B, C, A].
        val moved = reordered.removeAt(currentIndex)
        val targetIndex = reordered.indexOfFirst { it.id == targetProjectId }
        if (targetIndex == -1) return state
        // targetIndex + 1 is at most the size of the list, so the add always stays in range.
        val insertionIndex = (if (placeAfterTarget) targetIndex + 1 else targetIndex).coerceAtMost(reordered.size)
        reordered.add(insertionIndex, moved)
        return state.copy(schemaVersion = 4, projects = reordered)
    }

    fun reorderFolder(
        state: AppPersistedState,
        draggedFolderId: String,
        targetFolderId: String,
        placeAfterTarget: Boolean = false
    ): AppPersistedState {
        if (draggedFolderId == targetFolderId) return state
        val dragged = state.workspaceFolders.firstOrNull { it.id == draggedFolderId } ?: return state
        val target = state.workspaceFolders.firstOrNull { it.id == targetFolderId } ?: return state
        // Only siblings can be reordered, but their order lives in the single flat
        // workspaceFolders list, which mixes every level of the tree.
        if (dragged.parentId != target.parentId) return state
        val reordered = state.workspaceFolders.toMutableList()
        val currentIndex = reordered.indexOfFirst { it.id == draggedFolderId }
        if (currentIndex == -1) return state
        val moved = reordered.removeAt(currentIndex)
        val targetIndex = reordered.indexOfFirst { it.id == targetFolderId }
        if (targetIndex == -1) return state
        val insertionIndex = (if (placeAfterTarget) targetIndex + 1 else targetIndex).coerceAtMost(reordered.size)
        reordered.add(insertionIndex, moved)
        return state.copy(schemaVersion = 4, workspaceFolders = reordered)
    }

    private fun sanitizeFolderName(name: String): String {
        // For example, "  a \t b " becomes "a b", and any result is cut to 64 characters after the
        // whitespace is collapsed.
        return name
            .trim()
            .replace(Regex("\\s+"), " ")
            .take(64)
    }

    private fun descendantFolderIds(
        folders: List<WorkspaceFolder>,
        rootFolderId: String
    ): Set<String> {
        // Grouping children by parentId once turns each step of the walk into a map lookup.
        val childFolders = folders.groupBy { it.parentId }
        val folderIds = linkedSetOf<String>()

        fun visit(folderId: String) {
            // The add returns false for an id that has already been visited, so repeated ids or a
            // parentId loop end the recursion.
            if (!folderIds.add(folderId)) return
            childFolders[folderId].orEmpty().forEach { childFolder -> visit(childFolder.id) }
        }

        // An unknown root yields an empty set, which deleteFolder treats as nothing to delete.
        if (folders.any { it.id == rootFolderId }) {
            visit(rootFolderId)
            return folderIds
        }
        return emptySet()
    }
}
