/*
 * Appends the message after the existing ones and stamps updatedAt with the current time;
 * duplicates are not checked.
 */
package cn.fenririx.medu.android.data

private class SendMessageUpdate(private val userMessage: ChatMessage) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        return project.copy(messages = project.messages + userMessage, updatedAt = System.currentTimeMillis())
    }
}
