/*
 * Factory producing a new tab state that starts on MainTab.Learn each time it is invoked.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object MeduAndroidAppSelectedTabInit : () -> MutableState<MainTab> {
    override fun invoke(): MutableState<MainTab> = mutableStateOf<MainTab>(MainTab.Learn)
}
