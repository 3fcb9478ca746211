/*
 * Holds an integer token starting at 0; rememberSaveable keeps it across recomposition and
 * saved-state restore.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun FitGraphTokenState(): MutableState<Int> = rememberSaveable {
    mutableStateOf(0)
}
