/*
 * Lists a project's saved cards inside a section card, or a hint to use chat when the list is
 * empty. Each row's select action writes the caller's selected-card state, while the move and
 * delete actions go to the view model by project id and card id.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

internal class SavedCardsSectionItem(
    private val project: LearningProject,
    private val language: AppLanguage,
    private val selectedCardId: MutableState<String?>,
    private val viewModel: MeduRootViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionCard {
            if (project.savedCards.isEmpty()) {
                Text(
                    text = language.text("聊天中点击“生成卡片”即可沉淀知识。", "Tap Make Card in chat to save knowledge."),
                    color = MutedText,
                )
            } else {
                project.savedCards.forEachIndexed { index, card ->
                    val prev = project.savedCards.getOrNull(index - 1)
                    val next = project.savedCards.getOrNull(index + 1)
                    // A missing neighbour yields a null move action; moving up places the card
                    // before the previous card, and moving down places it after the next card.
                    SavedCardTitleRow(
                        card = card,
                        language = language,
                        onSelect = { selectedCardId.value = card.id },
                        onMoveUp = prev?.let { p -> { viewModel.reorderSavedCard(project.id, card.id, p.id, placeAfterTarget = false) } },
                        onMoveDown = next?.let { n -> { viewModel.reorderSavedCard(project.id, card.id, n.id, placeAfterTarget = true) } },
                        onDelete = { viewModel.deleteCard(project.id, card.id) },
                    )
                }
            }
        }
    }
}
