/*
 * Builds the replacement card, using the remote card if present and otherwise
 * LearningCardVariantEngine.regenerate with the requested format and language.
 */
package cn.fenririx.medu.android.data

internal class RegeneratedCardVariant(
    private val remoteCard: LearningCard?,
    private val format: LearningCardFormat,
    private val language: AppLanguage
) : (LearningCard) -> LearningCard {
    override fun invoke(source: LearningCard): LearningCard {
        // The id, project id and creation time are copied from the source, so the replacement
        // keeps the old card's identity.
        return (remoteCard ?: LearningCardVariantEngine.regenerate(source, format, language))
            .copy(id = source.id, projectID = source.projectID, createdAt = source.createdAt)
    }
}
