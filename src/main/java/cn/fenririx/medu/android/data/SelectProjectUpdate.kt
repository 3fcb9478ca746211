/*
 * Selects a project only if its id exists; an unknown id returns the same state and keeps the old
 * selection.
 */
package cn.fenririx.medu.android.data

private class SelectProjectUpdate(private val projectId: String) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState {
        if (current.projects.none { it.id == projectId }) return current
        return current.copy(selectedProjectId = projectId)
    }
}
