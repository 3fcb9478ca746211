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
    operator fun invoke(p1: ColumnScope) {
        // One row per AppLanguage entry, in declaration order. The row matching the saved setting
        // is shown selected.
        for (language in AppLanguage.entries) {
            val appLanguageAtCall = appState.settings.appLanguage
            val viewModelAtCall = viewModel
            SettingsSelectionRow(
                title = language.title,
                selected = appLanguageAtCall == language,
                onClick = { viewModelAtCall.setLanguage(language) }
            )
        }
    }
}
