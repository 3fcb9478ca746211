/*
 * Factory object whose each call returns a new nullable String state starting null, meaning
 * nothing set.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ActiveLegalDocumentRawState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
