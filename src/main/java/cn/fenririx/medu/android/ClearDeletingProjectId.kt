/*
 * Resets the shared deleting-project state to null when invoked as a callback.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

internal class ClearDeletingProjectId(
    private val deletingProjectId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deletingProjectId.value = null
    }
}
