/*
 * Renders a navigation icon button whose click passes the shared drawer state and true to
 * setShowProjectDrawer.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MeduAndroidAppDrawerButton(private val showProjectDrawerState: MutableState<Boolean>) {
    @Composable
    fun invoke() = IconButton(
        onClick = { setShowProjectDrawer(showProjectDrawerState, true) },
        content = ComposableSingletonsMainActivityKt.drawerButtonIcon
    )
}
