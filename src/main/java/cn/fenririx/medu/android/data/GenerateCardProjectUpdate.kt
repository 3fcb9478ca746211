/*
 * Returns a copy of a project with the generated card put first in the saved cards, its chat
 * message appended, and a fresh update time.
 */
package cn.fenririx.medu.android.data

internal class GenerateCardProjectUpdate(
    private val card: LearningCard,
    private val cardMessage: ChatMessage
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject = project.copy(
        savedCards = listOf(card) + project.savedCards,
        messages = project.messages + cardMessage,
        updatedAt = System.currentTimeMillis()
    )

}
