/*
 * Closes the map menu first, then runs the edit-map callback that the caller supplied.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

internal class MapDetailEditMapAction(
    private val onEditMap: () -> Unit,
    private val mapMenuOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        mapMenuOpen.value = false
        onEditMap()
    }
}
