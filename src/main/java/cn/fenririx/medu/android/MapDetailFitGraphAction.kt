/*
 * Closes the map menu and increments fitGraphToken by one. It makes no view model call, so the map
 * data itself stays unchanged.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

internal class MapDetailFitGraphAction(
    private val mapMenuOpen: MutableState<Boolean>,
    private val fitGraphToken: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        mapMenuOpen.value = false
        fitGraphToken.value = fitGraphToken.value + 1
    }
}
