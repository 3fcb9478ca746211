package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.LearningCard
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Captures the scope and state holders so callers supply only the text to explore;
 * beginExploration receives them in this order, with the text last.
 */
private class BeginExploration(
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
