/*
 * Holds the id of the node pending deletion, null when none; rememberSaveable keeps it across
 * recomposition and saved-state restore.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun DeletingNodeIdState(): MutableState<String?> = rememberSaveable {
    mutableStateOf<String?>(null)
}
