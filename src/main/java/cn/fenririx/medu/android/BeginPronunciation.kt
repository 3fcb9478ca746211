package cn.fenririx.medu.android

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

/**
 * Binds the screen's state so a plain String callback can start pronunciation; the incoming text
 * is passed last.
 */
private class BeginPronunciation(
    private val viewModel: MeduRootViewModel,
    private val project: LearningProject,
    private val language: AppLanguage,
    private val pronouncingText: MutableState<String?>,
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(text: String) {
        beginPronunciation(
            viewModel,
            project,
            language,
            pronouncingText,
            context,
            text,
        )
    }
}
