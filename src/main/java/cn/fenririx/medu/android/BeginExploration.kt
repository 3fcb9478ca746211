/*
 * Wraps an exploration request as a (String) -> Unit callback; invoking it passes the text to a
 * private function that launches a coroutine in the given scope, fetches a card from the view
 * model and then updates three Compose state holders owned by the caller: the overlay text, the
 * explored card list and the pager index.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.LearningCard
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the caller's state objects so one instance can be handed to anything expecting a text
 * callback; each call launches its own coroutine.
 */
internal class BeginExploration(
    private val coroutineScope: CoroutineScope,
    private val exploringText: MutableState<String?>,
    private val viewModel: MeduRootViewModel,
    private val project: LearningProject,
    private val exploredCards: MutableState<List<LearningCard>>,
    private val pageIndex: MutableState<Int>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        beginExploration(
            coroutineScope,
            exploringText,
            viewModel,
            project,
            exploredCards,
            pageIndex,
            text,
        )
    }
}

/**
 * Shows the progress overlay while the detail card is made, appends it to the explored cards and
 * moves the pager forward one page from the current request.
 */
private fun beginExploration(
    coroutineScope: CoroutineScope,
    exploringText: MutableState<String?>,
    viewModel: MeduRootViewModel,
    project: LearningProject,
    exploredCards: MutableState<List<LearningCard>>,
    pageIndex: MutableState<Int>,
    text: String,
) {
    coroutineScope.launch {
        exploringText.value = text
        // Runs inside the coroutine, so the overlay text set just above stays visible until this
        // call returns.
        val exploredCard = viewModel.explorationCard(text, project.id)
        exploringText.value = null
        // Builds a new list rather than mutating the old one, so the state holder sees a changed
        // value.
        exploredCards.value = exploredCards.value + exploredCard
        // Reads the index when the card arrives, so an index of 2 becomes 3; no upper bound is
        // applied here.
        pageIndex.value = pageIndex.value + 1
    }
}
