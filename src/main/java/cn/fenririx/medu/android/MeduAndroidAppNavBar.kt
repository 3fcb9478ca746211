/*
 * Emits one navigation item per MainTab entry in declaration order. The item whose tab equals the
 * shared selected tab is marked as selected, and clicking an item passes its tab to
 * setSelectedTab.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.fenririx.medu.android.data.AppLanguage

internal class MeduAndroidAppNavBar(
    private val selectedTabState: MutableState<MainTab>,
    private val language: AppLanguage
) {
    @Composable
    fun RowScope.invoke() = MainTab.entries.forEach { tab ->
        val selected = selectedTabState.selectedTab == tab
        // The icon has no content description, and the label comes from language.text(tab.zh,
        // tab.en).
        NavigationBarItem(
            selected = selected,
            onClick = { setSelectedTab(selectedTabState, tab) },
            icon = { Icon(tab.icon, null) },
            label = { Text(language.text(tab.zh, tab.en)) }
        )
    }
}
