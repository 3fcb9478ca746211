package cn.fenririx.medu.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.LearningCard
import cn.fenririx.medu.android.data.LearningCardFormat
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Supplies the variant dropdown's items as a composable ColumnScope lambda, so the menu content
 * can be passed around as a value; every item shares the same card, project and state holders.
 */
private class VariantMenuItems(
    private val language: AppLanguage,
    private val coroutineScope: CoroutineScope,
    private val variantMenuOpen: MutableState<Boolean>,
    private val regeneratingFormat: MutableState<LearningCardFormat?>,
    private val activeCard: LearningCard,
    private val activeCardIsSaved: Boolean,
    private val viewModel: MeduRootViewModel,
    private val project: LearningProject,
    private val exploredCards: MutableState<List<LearningCard>>,
    private val editedRootCard: MutableState<LearningCard>,
    private val pageIndex: MutableState<Int>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(dropdownMenu: ColumnScope) {
        // One item per entry of selectableGenerationFormats, in that order; each item's click
        // handler and leading icon are bound to that item's own format.
        LearningCardFormat.selectableGenerationFormats.forEach { format ->
            DropdownMenuItem(
                VariantMenuItemText(
                    format = format,
                    language = language,
                ),
                onClick = VariantMenuItemClick(
                    format = format,
                    coroutineScope = coroutineScope,
                    variantMenuOpen = variantMenuOpen,
                    regeneratingFormat = regeneratingFormat,
                    activeCard = activeCard,
                    language = language,
                    activeCardIsSaved = activeCardIsSaved,
                    viewModel = viewModel,
                    project = project,
                    exploredCards = exploredCards,
                    editedRootCard = editedRootCard,
                    pageIndex = pageIndex,
                ),
                leadingIcon = VariantMenuItemLeadingIcon(
                    format = format,
                    activeCard = activeCard,
                ),
            )
        }
    }
}
