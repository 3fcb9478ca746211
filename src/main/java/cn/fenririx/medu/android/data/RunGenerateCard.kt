/*
 * Produces a study card for a topic and commits it through mutateProject, together with an
 * assistant chat message that carries the card.
 */
package cn.fenririx.medu.android.data

/** Generates a card via the model and appends it. */
internal suspend fun MeduRepository.runGenerateCard(
    snapshot: LearningProject?,
    projectId: String,
    topic: String,
    sourceText: String,
    language: AppLanguage
) {
    // The elvis falls back to localLearningCard whenever the let yields null, and that includes a
    // null snapshot.
    val card = snapshot?.let {
        requestAiLearningCard(
            project = it,
            request = MeduRepository.LearningCardRequest.Material(
                topic = topic,
                sourceText = sourceText
            ),
            preferredFormat = null
        )
    } ?: localLearningCard(projectId, topic, sourceText, language)
    val message = ChatMessage(
        role = ChatRole.Assistant,
        content = language.text(
            "我整理了一张学习卡片：${card.title}",
            "I organized a study card: ${card.title}"
        ),
        card = card
    )
    mutateProject(projectId, GenerateCardProjectUpdate(card, message))
}
