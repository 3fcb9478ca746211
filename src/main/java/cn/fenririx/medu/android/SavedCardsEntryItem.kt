/*
 * Shows the saved-cards entry as a folded card whose trailing status is the number of saved cards,
 * for example "3" with three cards. The caller-owned flag both sets the card's expanded look and
 * is flipped on each tap, so the look and the section's visibility stay in step.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.LearningProject

internal class SavedCardsEntryItem(
    private val language: AppLanguage,
    private val project: LearningProject,
    private val showSavedCards: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        FoldedEntryCard(
            title = language.text("知识卡片", "Knowledge Cards"),
            subtitle = language.text("收藏卡片", "Saved cards"),
            icon = Icons.Default.Bookmarks,
            trailingStatus = project.savedCards.size.toString(),
            expanded = showSavedCards.value,
        ) {
            // Toggling rather than setting true lets a second tap close the section again.
            showSavedCards.value = !showSavedCards.value
        }
    }
}
