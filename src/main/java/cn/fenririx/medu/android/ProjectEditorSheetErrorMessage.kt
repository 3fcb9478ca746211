/*
 * Supplies a fresh MutableState holding null, used as the editor sheet's initial error message.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ProjectEditorSheetErrorMessage : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
