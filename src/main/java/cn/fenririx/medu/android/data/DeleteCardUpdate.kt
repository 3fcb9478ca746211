/*
 * Removes every saved card with the given id; the project timestamp is left unchanged.
 */
package cn.fenririx.medu.android.data

private class DeleteCardUpdate(
    val cardId: String,
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject =
        project.copy(savedCards = project.savedCards.filterNot { it.id == cardId })
}
