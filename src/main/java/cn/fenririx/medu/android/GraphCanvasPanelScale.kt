/*
 * Creates the graph canvas's zoom state, starting unscaled at 1.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun initialGraphScale(): MutableState<Float> = mutableStateOf(1f)
