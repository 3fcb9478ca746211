package cn.fenririx.medu.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.AppPersistedState
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

/**
 * The Details tab: the selected project's score, rubric, goal and evaluation, the quiz, and the
 * saved cards, one of which may be open in the card reader.
 */
@Composable
internal fun DetailScreen(
    appState: AppPersistedState,
    selectedProject: LearningProject?,
    language: AppLanguage,
    viewModel: MeduRootViewModel,
) {
    if (selectedProject == null) {
        Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(language.text("还没有选中的项目。请先创建或打开一个项目。", "No project selected. Create or open a project first."), color = MutedText)
        }
        return
    }
    val project = selectedProject
    val editing = remember { DetailScreenEditing() }
    val showSavedCards = rememberSaveable { mutableStateOf(false) }
    val selectedCardId = SelectedCardIdState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ProjectScoreOverview(project, language) }
        item { ProjectScoringRubric(project, language) }
        item { ProjectGoalSection(project, language) }
        item {
            SectionCard(title = language.text("AI 评估", "AI Evaluation")) {
                Text(project.aiEvaluationText ?: language.text("还没有评估。", "No evaluation yet."), color = MutedText)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = RefreshEvaluationAction(viewModel, project)) {
                        Text(language.text("刷新评估", "Refresh Evaluation"))
                    }
                    TextButton(onClick = { editing.value = true }) {
                        Text(language.text("编辑项目", "Edit Project"))
                    }
                }
            }
        }
        item { QuizModule(project, language, viewModel) }
        item { with(SavedCardsEntryItem(language, project, showSavedCards)) { Content() } }
        if (showSavedCards.value) {
            item { with(SavedCardsSectionItem(project, language, selectedCardId, viewModel)) { Content() } }
        }
    }

    project.savedCards.firstOrNull { it.id == selectedCardId.value }?.let { card ->
        LearningCardDialog(project, card, language, viewModel, onDismiss = { selectedCardId.value = null })
    }
    if (editing.value) {
        ProjectEditorSheet(project, language, viewModel, forced = false, onDismiss = { editing.value = false })
    }
}
