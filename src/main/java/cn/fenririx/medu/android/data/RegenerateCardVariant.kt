/*
 * Asks the repository for an AI-generated card in the chosen format, built from an existing card's
 * text. The result, which may be null, is then handed to mutateProject as a
 * RegenerateCardVariantProjectUpdate.
 */
package cn.fenririx.medu.android.data

internal class RegenerateCardVariant(
    private val snapshot: LearningProject?,
    private val repository: MeduRepository,
    private val projectId: String,
    private val card: LearningCard,
    private val format: LearningCardFormat,
    private val language: AppLanguage
) {
    suspend operator fun invoke() {
        // With no snapshot no request is made, remoteCard stays null, and the update is still
        // applied.
        val remoteCard = snapshot?.let {
            repository.requestAiLearningCard(
                project = it,
                request = MeduRepository.LearningCardRequest.Detail(
                    fragment = "${card.title}\n${card.summary}\n${
                        card.sections.joinToString(
                            "\n",
                            transform = CardSectionText
                        )
                    }"
                ),
                preferredFormat = format
            )
        }
        repository.mutateProject(projectId, RegenerateCardVariantProjectUpdate(card, remoteCard, format, language))
    }
}
