/*
 * Wraps a pronunciation request as a (String) -> Unit callback that forwards the text, project,
 * app language and Context to a private function. That function marks the text as being
 * pronounced, asks the view model for speech audio with a result callback, then clears the mark
 * and either plays the audio from a cache file or shows a short toast.
 */
package cn.fenririx.medu.android

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.data.ProjectSpeechLanguage
import cn.fenririx.medu.android.ui.MeduRootViewModel

import java.io.File

internal class BeginPronunciation(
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

/**
 * Speaks the text in the project's target language (none set: the app language, else Chinese), writes the
 * audio to the cache and plays it; the progress overlay shows until the answer comes.
 */
private fun beginPronunciation(
    viewModel: MeduRootViewModel,
    project: LearningProject,
    language: AppLanguage,
    pronouncingText: MutableState<String?>,
    context: Context,
    text: String,
) {
    pronouncingText.value = text
    // The app language is matched to a speech language by equal rawValue, and when no entry
    // matches, the choice falls through to Chinese.
    viewModel.synthesizeSpeech(text, project.targetSpeechLanguage
        ?: ProjectSpeechLanguage.entries.firstOrNull { it.rawValue == language.rawValue } ?: ProjectSpeechLanguage.Chinese) { audio ->
        pronouncingText.value = null
        if (audio != null) {
            // createTempFile picks a fresh name in the cache directory for each result, so a new
            // request does not overwrite a file that is already playing.
            val file = File.createTempFile("pronounce-", ".wav", context.cacheDir)
            file.writeBytes(audio)
            playAudioFile(context, file)
        } else {
            // A null result is the only failure signal here, and the message follows the app
            // language.
            Toast.makeText(context, language.text("生成发音失败", "Could not generate pronunciation"), Toast.LENGTH_SHORT).show()
        }
    }
}
