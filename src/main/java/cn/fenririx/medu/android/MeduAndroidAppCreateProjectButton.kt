/*
 * Renders an icon button inside a row, but only while the selected tab is Learn; clicking it
 * passes true to setShowCreateProject.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MeduAndroidAppCreateProjectButton(
    private val showCreateProjectState: MutableState<Boolean>,
    private val selectedTabState: MutableState<MainTab>
) {
    @Composable
    fun RowScope.invoke() {
        // On any other tab nothing is emitted, so the row has no button.
        if (selectedTabState.selectedTab == MainTab.Learn)
            IconButton(
                onClick = { setShowCreateProject(showCreateProjectState, true) },
                content = ComposableSingletonsMainActivityKt.createProjectButtonIcon
            )
    }
}
