/*
 * Moves one saved card of a project beside another card and returns an updated copy of the
 * project. A self-drop or an unknown id returns the project unchanged.
 */
package cn.fenririx.medu.android.data

object LearningCardOrganizer {
    fun reorderSavedCard(
        project: LearningProject,
        draggedCardId: String,
        targetCardId: String,
        placeAfterTarget: Boolean = false,
    ): LearningProject {
        if (draggedCardId == targetCardId) return project

        val cards = project.savedCards.toMutableList()
        val sourceIndex = cards.indexOfFirst { it.id == draggedCardId }
        if (sourceIndex == -1) return project
        if (cards.none { it.id == targetCardId }) return project

        // Removing the card shifts later cards down, so the target index is looked up again
        // afterwards. Example: with A,B,C,D, dropping A before C finds C at index 1, and inserting
        // there gives B,A,C,D.
        val movedCard = cards.removeAt(sourceIndex)
        val targetIndex = cards.indexOfFirst { it.id == targetCardId }
        if (targetIndex == -1) return project

        val insertionIndex = if (placeAfterTarget) {
            (targetIndex + 1).coerceAtMost(cards.size)
        } else {
            targetIndex
        }
        cards.add(insertionIndex, movedCard)

        // updatedAt changes only when a move actually happens.
        return project.copy(
            savedCards = cards,
            updatedAt = System.currentTimeMillis(),
        )
    }
}
