/*
 * Holds the id of the node being moved, null when none; rememberSaveable keeps it across
 * recomposition and saved-state restore.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun MovingNodeIdState(): MutableState<String?> = rememberSaveable {
    mutableStateOf<String?>(null)
}
