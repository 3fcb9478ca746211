/*
 * Factory object whose each call returns a new, independent Compose Boolean state starting false.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BillingSectionExpandedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
