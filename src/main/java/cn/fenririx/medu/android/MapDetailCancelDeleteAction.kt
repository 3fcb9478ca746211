/*
 * Cancels a pending node deletion by setting the stored node id back to null.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

internal class MapDetailCancelDeleteAction(
    private val deletingNodeId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        deletingNodeId.value = null
    }
}
