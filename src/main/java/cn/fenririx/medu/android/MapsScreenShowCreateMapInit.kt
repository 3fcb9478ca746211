package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Starts false, so the create-map view stays hidden until requested.
 */
private object MapsScreenShowCreateMapInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
