/*
 * Creates the graph canvas's vertical pan state, starting unpanned at 0.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun initialGraphPanY(): MutableState<Float> = mutableStateOf(0f)
