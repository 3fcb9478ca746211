/*
 * Applies an edit of a card's title, summary and sections. It builds the updated card through
 * LearningCardVariantEngine, persists the change through the view model only when the card is
 * already saved, then puts the updated card into the explored-card list and hides the editor.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.LearningCard
import cn.fenririx.medu.android.data.LearningCardSection
import cn.fenririx.medu.android.data.LearningCardVariantEngine
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

internal class LearningCardEditSaveCallback(
    private val activeCard: LearningCard,
    private val activeCardIsSaved: Boolean,
    private val viewModel: MeduRootViewModel,
    private val project: LearningProject,
    private val exploredCards: MutableState<List<LearningCard>>,
    private val editedRootCard: MutableState<LearningCard?>,
    private val pageIndex: MutableState<Int>,
    private val showEditor: MutableState<Boolean>
) : (String, String, List<LearningCardSection>) -> Unit {
    override fun invoke(
        title: String,
        summary: String,
        sections: List<LearningCardSection>
    ) {
        val updatedCard = LearningCardVariantEngine.updateCard(
            card = activeCard,
            title = title,
            summary = summary,
            sections = sections
        )
        // The view model receives the original card plus the raw fields, not updatedCard; an
        // unsaved card changes only in the local states.
        if (activeCardIsSaved) {
            viewModel.updateCard(project.id, activeCard, title, summary, sections)
        }
        exploredCards.replaceActiveCard(editedRootCard, pageIndex, updatedCard)
        // The editor is hidden last, after the explored list already holds the new content.
        showEditor.value = false
    }
}
