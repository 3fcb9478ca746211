/*
 * Singleton factory whose every call returns a new MutableState<Boolean> set to false, so the menu
 * starts closed.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SavedCardTitleRowReorderMenuOpenInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
