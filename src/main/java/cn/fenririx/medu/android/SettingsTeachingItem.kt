/*
 * Renders the teaching-style settings entry as a header button showing the current style title,
 * which expands or collapses a card with the teaching options. The shared MutableState holds the
 * expanded flag. The button toggles it, and the card is composed only while
 * isTeachingSectionExpanded reports true.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.AppPersistedState
import cn.fenririx.medu.android.ui.MeduRootViewModel

@Composable
internal fun LazyItemScope.SettingsTeachingItem(
    language: AppLanguage,
    appState: AppPersistedState,
    teachingSectionExpanded: MutableState<Boolean>,
    viewModel: MeduRootViewModel
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SettingsSectionButton(
            title = language.text("教学风格", "Teaching Style"),
            summary = appState.settings.teachingStyle.title,
            expanded = isTeachingSectionExpanded(teachingSectionExpanded),
            onClick = remember(teachingSectionExpanded) {
                ToggleTeachingSection(teachingSectionExpanded)
            }
        )
        // The flag is read again here so the card shows or hides in the same composition as the
        // header's expanded indicator.
        if (isTeachingSectionExpanded(teachingSectionExpanded)) {
            SectionCard {
                TeachingCardContent(appState = appState, viewModel = viewModel)
            }
        }
    }
}
