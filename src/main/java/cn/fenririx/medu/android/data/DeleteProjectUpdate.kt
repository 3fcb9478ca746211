package cn.fenririx.medu.android.data

private class DeleteProjectUpdate(
    val projectId: String,
) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState {
        // If the selection was already null, the first remaining project is selected; with none
        // left, it stays null.
        val nextProjects = current.projects.filterNot { it.id == projectId }
        return current.copy(
            // Keep the selection unless it was the deleted project; then select the first remaining one.
            selectedProjectId = current.selectedProjectId?.takeIf { it != projectId }
                ?: nextProjects.firstOrNull()?.id,
            projects = nextProjects,
        )
    }
}
