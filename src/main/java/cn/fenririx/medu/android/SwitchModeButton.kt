/*
 * Draws a full-width text button that calls onToggleMode when tapped. Its label comes from
 * SwitchModeLabel, which reads registerMode from the same state; the button itself never changes
 * state.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.ui.AuthDialogState

@Composable
internal fun LazyItemScope.SwitchModeButton(
    onToggleMode: () -> Unit,
    state: AuthDialogState,
    language: AppLanguage,
) {
    TextButton(
        onClick = onToggleMode,
        modifier = Modifier.fillMaxWidth(),
        content = { SwitchModeLabel(state, language) },
    )
}
