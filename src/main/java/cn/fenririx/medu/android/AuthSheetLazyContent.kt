/*
 * Adds the sheet's rows to a lazy list in a fixed order: a top spacer, optional notice and error
 * banners, the auth section, and, during credential entry, a mode-switch button. It keeps no state
 * of its own and hands all values and callbacks down.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.ui.AuthDialogState

internal fun LazyListScope.AuthSheetLazyContent(
    state: AuthDialogState,
    inVerification: Boolean,
    language: AppLanguage,
    onCodeChange: (String) -> Unit,
    onResendCode: () -> Unit,
    onBackToCredentials: () -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
    onToggleMode: () -> Unit,
) {
    item { Spacer(modifier = Modifier.height(8.dp)) }
    // Each banner is a separate item, added only when its text is non-null, so a missing notice or
    // error leaves no empty row.
    state.notice?.let { item { InfoBanner(text = it, language = language) } }
    state.error?.let { item { ErrorBanner(text = it) } }
    item {
        AuthSectionItem(
            inVerification = inVerification,
            language = language,
            state = state,
            onCodeChange = onCodeChange,
            onResendCode = onResendCode,
            onBackToCredentials = onBackToCredentials,
            onEmailChange = onEmailChange,
            onPasswordChange = onPasswordChange,
            onNicknameChange = onNicknameChange,
        )
    }
    // The switch button is left out during verification, so mode cannot be toggled from here while
    // the code layout is shown.
    if (!inVerification) {
        item { SwitchModeButton(onToggleMode = onToggleMode, state = state, language = language) }
    }
}
