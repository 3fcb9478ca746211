/*
 * Runs a given project transform, then appends one chat message to the result and refreshes its
 * timestamp.
 */
package cn.fenririx.medu.android.data

private class AppendAssistantUpdate(
    val transform: (LearningProject) -> LearningProject,
    val message: ChatMessage,
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        // The transform runs first, so the message comes after its changes.
        val next = transform(project)
        return next.copy(
            updatedAt = System.currentTimeMillis(),
            messages = next.messages + message,
        )
    }
}
