/*
 * Edits one card by passing the project and card to LearningCardProjectSync.updateCard, with a
 * callback that applies the new title, summary and sections through
 * LearningCardVariantEngine.updateCard.
 */
package cn.fenririx.medu.android.data

internal class UpdateCardProject(
    private val card: LearningCard,
    private val title: String,
    private val summary: String,
    private val sections: List<LearningCardSection>
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject =
        LearningCardProjectSync.updateCard(project, card, { source ->
            LearningCardVariantEngine.updateCard(source, title, summary, sections)
        })
}
