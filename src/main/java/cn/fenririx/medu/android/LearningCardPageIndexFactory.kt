/*
 * Creates a new Compose Int state starting at zero on every call, one per caller.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LearningCardPageIndexFactory : () -> MutableState<Int> {
    override fun invoke(): MutableState<Int> = mutableStateOf(0)
}
