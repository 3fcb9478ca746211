/*
 * Turns free text into a detail card. It trims the text, takes a title from its first non-blank
 * line, builds the card through LearningCardFactory, and then attaches the project and source
 * context.
 */
package cn.fenririx.medu.android.data

object LearningCardExplorationEngine {
    fun createDetailCard(
        text: String,
        projectId: String?,
        language: AppLanguage,
    ): LearningCard? {
        val content = text.trim()
        // Empty or whitespace-only input returns null instead of a card.
        if (content.isBlank()) return null

        // A first line longer than 72 characters is cut to 72.
        val title = content.lineSequence()
            .firstOrNull { it.isNotBlank() }
            ?.trim()
            ?.take(72)
            ?: language.text("知识详解", "Detail Card")

        val card = LearningCardFactory.createCard(
            topic = title,
            sourceText = content,
            language = language,
        )
        return card.withProjectContext(
            projectID = projectId,
            sourceMode = "detail",
            sourceSeed = content,
            conceptSeeds = listOf(title, content),
        )
    }
}
