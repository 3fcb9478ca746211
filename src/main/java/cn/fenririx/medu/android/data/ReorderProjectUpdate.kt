/*
 * Passes the dragged project id, the target project id and the placeAfterTarget flag to
 * WorkspaceOrganizer.reorderProject and returns the resulting state.
 */
package cn.fenririx.medu.android.data

internal class ReorderProjectUpdate(
    private val projectId: String,
    private val targetProjectId: String,
    private val placeAfterTarget: Boolean
) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState {
        return WorkspaceOrganizer.reorderProject(
            current,
            projectId,
            targetProjectId,
            placeAfterTarget
        )
    }
}
