/*
 * Gives a nullable project-id state that starts at null.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * rememberSaveable keeps the id through configuration changes and process recreation.
 */
@Composable
internal fun ProjectDrawerEditingProjectIdState(): MutableState<String?> = rememberSaveable { mutableStateOf<String?>(null) }
