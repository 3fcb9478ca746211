/*
 * Each call returns a new Compose text state for a quiz topic, starting empty.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DetailScreenQuizTopic : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
