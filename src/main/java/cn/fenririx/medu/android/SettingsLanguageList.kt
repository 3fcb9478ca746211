/*
 * Renders one selectable settings row per AppLanguage entry inside a column. A row is marked
 * selected when its language equals the persisted appLanguage setting. Clicking a row hands that
 * language to viewModel.setLanguage, and the list never changes appState itself.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.AppPersistedState
import cn.fenririx.medu.android.ui.MeduRootViewModel

internal class SettingsLanguageList(
    private val appState: AppPersistedState,
    private val viewModel: MeduRootViewModel
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Rows follow the enum's declaration order, so a new entry adds a row with no other
        // change.
        for (language in AppLanguage.entries) {
            SettingsSelectionRow(
                title = language.title,
                selected = appState.settings.appLanguage == language,
                onClick = { viewModel.setLanguage(language) }
            )
        }
    }
}
