/*
 * Turns a card replacement into a project-wide function. It calls
 * LearningCardProjectSync.updateCard and lets RegeneratedCardVariant build the new card, either
 * from the remote card or from a local regeneration.
 */
package cn.fenririx.medu.android.data

internal class RegenerateCardVariantProjectUpdate(
    private val card: LearningCard,
    private val remoteCard: LearningCard?,
    private val format: LearningCardFormat,
    private val language: AppLanguage
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        return LearningCardProjectSync.updateCard(project, card, RegeneratedCardVariant(remoteCard, format, language))
    }
}
