package cn.fenririx.medu.android.data

/**
 * Builds a mind map from a card. When a snapshot is available, the AI is asked first
 * for a mind-map version of the card; otherwise the given card is used.
 */
internal suspend fun MeduRepository.generateMapFromCardJob(
    snapshot: LearningProject?,
    projectId: String,
    card: LearningCard,
    language: AppLanguage
) {
    // With no snapshot no request is made, so remoteCard stays null.
    val remoteCard = snapshot?.let {
        requestAiLearningCard(
            project = it,
            request = MeduRepository.LearningCardRequest.Detail(
                fragment = "${card.title}\n${card.summary}\n${card.sections.joinToString("\n", transform = SectionLine)}"
            ),
            preferredFormat = LearningCardFormat.MindMap
        )
    }
    // The transform chooses between remoteCard and card inside the project mutation.
    mutateProject(projectId, MapFromCardProjectTransform(remoteCard, card, projectId, language, this))
}
