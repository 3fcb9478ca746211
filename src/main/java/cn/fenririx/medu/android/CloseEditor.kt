/*
 * Callback that hides the editor by setting the shared showEditor state to false.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

private class CloseEditor(private val showEditor: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showEditor.value = false
    }
}
