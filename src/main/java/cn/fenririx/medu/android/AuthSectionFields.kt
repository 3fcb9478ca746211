/*
 * Renders the sign-in sheet's input fields inside a column, in one of two layouts chosen by
 * inVerification. The verification layout shows the address, a numeric code field and two action
 * rows, then returns early. Otherwise it draws email and password fields, plus a nickname field
 * when state.registerMode is set. Every field reads its value from state and reports edits only
 * through its callback, so the caller must update state for typed text to appear.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.ui.AuthDialogState

@Composable
internal fun ColumnScope.AuthSectionFields(
    inVerification: Boolean,
    language: AppLanguage,
    state: AuthDialogState,
    onCodeChange: (String) -> Unit,
    onResendCode: () -> Unit,
    onBackToCredentials: () -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
) {
    // While a challenge is pending only the code entry is shown.
    if (inVerification) {
        // The address shown is the pending challenge's email; when pendingChallenge is null it
        // falls back to the typed state.email.
        SettingsInfoRow(
            label = language.text("邮箱", "Email"),
            value = state.pendingChallenge?.email ?: state.email,
        )
        // The number keyboard only changes the on-screen keyboard; onCodeChange still receives
        // whatever text the field produces.
        OutlinedTextField(
            value = state.code,
            onValueChange = onCodeChange,
            modifier = Modifier.fillMaxWidth(),
            label = { CodeLabel(language) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        SettingsActionRow(
            title = language.text("重新发送验证码", "Resend Code"),
            icon = Icons.Default.Refresh,
            onClick = onResendCode,
        )
        // The label follows registerMode: in register mode it offers going back to edit info,
        // otherwise back to password login. The same onBackToCredentials callback runs in both
        // cases.
        SettingsActionRow(
            title = language.text(
                if (state.registerMode) "返回修改资料" else "返回密码登录",
                if (state.registerMode) "Back to Edit Info" else "Back to Password",
            ),
            icon = Icons.AutoMirrored.Filled.ArrowBack,
            onClick = onBackToCredentials,
        )
        // Returning here stops the credential fields below from being drawn alongside the code
        // field.
        return
    }

    OutlinedTextField(
        value = state.email,
        onValueChange = onEmailChange,
        modifier = Modifier.fillMaxWidth(),
        label = { EmailLabel(language) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
    )
    OutlinedTextField(
        value = state.password,
        onValueChange = onPasswordChange,
        modifier = Modifier.fillMaxWidth(),
        label = { PasswordLabel(language) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
    // A nickname is asked for only when registering, so login mode shows just email and password.
    if (state.registerMode) {
        OutlinedTextField(
            value = state.nickname,
            onValueChange = onNicknameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { NicknameLabel(language) },
            singleLine = true,
        )
    }
}
