/*
 * Keeps a project's saved cards and chat-message cards in step, matching a card either by id or by
 * content. isCardSavedInProject checks cards linked from cognitive nodes, then the saved list.
 * Both updateCard overloads find the current copy of a card, apply the caller's transform and pass
 * the result to replaceCard, which rewrites every matching copy in both lists. Lookups search
 * savedCards before message cards, so a saved copy wins when both exist.
 */
package cn.fenririx.medu.android.data

object LearningCardProjectSync {
    fun isCardSavedInProject(
        project: LearningProject,
        card: LearningCard,
    ): Boolean {
        val linkedCardIds =
            project.cognitiveNodes
                .flatMap { it.cardIds }
                .toSet()
        // Fast path: an exact id link needs no content comparison.
        if (linkedCardIds.contains(card.id)) return true
        // A node id whose resolved card has equal content also counts, so a copy stored under a
        // new id is still seen as saved; node ids that resolve to nothing yield null and fail the
        // == true test.
        val nodeHasEquivalentCard =
            project.cognitiveNodes.any { node ->
                node.cardIds.any { cardId ->
                    resolveLearningCard(project, cardId)?.let { linked -> isSameCard(linked, card) } == true
                }
            }
        // Last fallback covers saved cards that no node links to.
        return nodeHasEquivalentCard ||
            project.savedCards.any { it.id == card.id || isSameCard(it, card) }
    }

    fun updateCard(
        project: LearningProject,
        cardId: String,
        transform: (LearningCard) -> LearningCard,
        now: Long = System.currentTimeMillis(),
    ): LearningProject {
        // Matches by id only; an unknown id returns the project unchanged without calling
        // transform.
        val existing =
            project.savedCards.firstOrNull { it.id == cardId }
                ?: project.messages.mapNotNull { it.card }.firstOrNull { it.id == cardId }
                ?: return project
        return replaceCard(project, transform(existing), now = now)
    }

    fun updateCard(
        project: LearningProject,
        card: LearningCard,
        transform: (LearningCard) -> LearningCard,
        now: Long = System.currentTimeMillis(),
    ): LearningProject {
        // Tries the id first, then a content match in saved cards and then message cards, so an
        // equal card with a different id still resolves.
        val existing =
            resolveLearningCard(project, card.id)
                ?: project.savedCards.firstOrNull { isSameCard(it, card) }
                ?: project.messages.mapNotNull { it.card }.firstOrNull { isSameCard(it, card) }
                ?: return project
        return replaceCard(project, transform(existing), now = now)
    }

    fun replaceCard(
        project: LearningProject,
        updatedCard: LearningCard,
        now: Long = System.currentTimeMillis(),
    ): LearningProject {
        // Set from inside both map lambdas, so a match in either list marks the project as
        // changed.
        var replaced = false
        val savedCards =
            project.savedCards.map { card ->
                if (card.id == updatedCard.id || isSameCard(card, updatedCard)) {
                    replaced = true
                    updatedCard
                } else {
                    card
                }
            }
        val messages =
            project.messages.map { message ->
                val card = message.card
                // A message without a card is left as it is.
                if (card?.id == updatedCard.id || card?.let { isSameCard(it, updatedCard) } == true) {
                    replaced = true
                    message.copy(card = updatedCard)
                } else {
                    message
                }
            }
        // Only a real match bumps updatedAt; with no match the original project instance is
        // returned.
        return if (replaced) {
            project.copy(savedCards = savedCards, messages = messages, updatedAt = now)
        } else {
            project
        }
    }

    /**
     * Saved cards take precedence over message cards with the same id.
     */
    private fun resolveLearningCard(
        project: LearningProject,
        cardId: String,
    ): LearningCard? =
        project.savedCards.firstOrNull { it.id == cardId }
            ?: project.messages.mapNotNull { it.card }.firstOrNull { it.id == cardId }

    // Compares cards by content, ignoring their ids.
    private fun isSameCard(
        left: LearningCard,
        right: LearningCard,
    ): Boolean =
        left.title == right.title &&
            left.summary == right.summary &&
            left.format == right.format &&
            left.sections.size == right.sections.size &&
            left.branches.size == right.branches.size &&
            left.sections.zip(right.sections).all { (a, b) ->
                a.type == b.type && a.title == b.title && a.content == b.content
            } &&
            left.branches.zip(right.branches).all { (a, b) ->
                a.title == b.title && a.points == b.points
            }
}
