/*
 * Each call returns a new difficulty state starting at Medium, the value QuizEntryItem also resets
 * to.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import cn.fenririx.medu.android.data.QuizDifficulty

internal object DetailScreenQuizDifficulty : () -> MutableState<QuizDifficulty> {
    override fun invoke(): MutableState<QuizDifficulty> = mutableStateOf(QuizDifficulty.Medium)
}
