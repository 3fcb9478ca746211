/*
 * Each call returns a new Compose state for a dismissed quiz id, starting null.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DetailScreenDismissedQuizId : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
