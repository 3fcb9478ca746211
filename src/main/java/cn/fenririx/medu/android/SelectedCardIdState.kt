/*
 * Holds the id of the selected card, null when none; rememberSaveable keeps it across
 * recomposition and saved-state restore.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun SelectedCardIdState(): MutableState<String?> {
    return rememberSaveable { mutableStateOf<String?>(null) }
}
