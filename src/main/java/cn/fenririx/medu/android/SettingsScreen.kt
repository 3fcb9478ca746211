/*
 * Builds the Settings tab as a lazy list of collapsible sections over the persisted app state and
 * the view model's account, backup and auth-dialog flows. Expansion flags, the open legal document
 * and the JSON waiting to be exported are remembered here and handed to the section builders. The
 * small getter, setter and toggle helpers at the end read or write those holders. Export is
 * two-step: text put in pendingExportJson before the create-document picker opens is written to
 * the chosen file, and the holder is then cleared. Import reads the picked file and passes its
 * text to the view model. The auth sheet and the legal reader are drawn after the list when their
 * state calls for them.
 */
package cn.fenririx.medu.android

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.fenririx.medu.android.data.AccountRuntimeState
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.AppPersistedState
import cn.fenririx.medu.android.data.BackupRuntimeState
import cn.fenririx.medu.android.data.MeduLegalDocumentKind
import cn.fenririx.medu.android.data.TeachingStyle
import cn.fenririx.medu.android.ui.AuthDialogState
import cn.fenririx.medu.android.ui.MeduRootViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Settings tab: workspace summary, language, teaching style, account, backup, billing and
 * about, plus the sign-in sheet, the backup file pickers and the legal document reader.
 */
@Composable
internal fun SettingsScreen(appState: AppPersistedState, language: AppLanguage, viewModel: MeduRootViewModel) {
    val context = LocalContext.current
    // Each flow is collected as state, so every new value recomposes the screen.
    val account by viewModel.accountState.collectAsState()
    val backup by viewModel.backupState.collectAsState()
    val authDialog by viewModel.authDialog.collectAsState()
    // Either lookup is null when the selected id matches no folder or project.
    val selectedFolder = appState.workspaceFolders.firstOrNull { it.id == appState.selectedFolderId }
    val selectedProject = appState.projects.firstOrNull { it.id == appState.selectedProjectId }

    // Each holder is created once by its named initializer and survives recomposition, but is lost
    // when the screen leaves composition.
    val languageSectionExpanded = remember(calculation = LanguageSectionExpandedState)
    val teachingSectionExpanded = remember(calculation = TeachingSectionExpandedState)
    val accountSectionExpanded = remember(calculation = AccountSectionExpandedState)
    val backupSectionExpanded = remember(calculation = BackupSectionExpandedState)
    val billingSectionExpanded = remember(calculation = BillingSectionExpandedState)
    val aboutSectionExpanded = remember(calculation = AboutSectionExpandedState)
    val activeLegalDocumentRaw = remember(calculation = ActiveLegalDocumentRawState)
    val pendingExportJson = remember(calculation = PendingExportJsonState)

    // The JSON was produced before the picker opened; it is written to the chosen document.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val json = pendingExportJson.value
        // A cancelled picker returns a null URI; nothing is written then, or when no JSON is
        // pending.
        if (uri != null && json != null) {
            // When openOutputStream returns null, nothing is written. use closes the stream after
            // the UTF-8 bytes are written.
            context.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        }
        // Cleared on every result, including cancel, so a later export cannot write stale text.
        setPendingExportJson(pendingExportJson, null)
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The whole file is read into memory as UTF-8. A cancel or a null stream means no
            // restore is attempted.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?.let(viewModel::restoreBackupJson)
        }
    }
    // runCatching swallows failures to start the activity, such as no app being able to open the
    // URL.
    val openExternalUrl: (String) -> Unit = { url ->
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The builder returns a function that is invoked with this item scope.
        item { SettingsScreenItem(language, selectedFolder, selectedProject, viewModel)(this) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SettingsSectionButton(
                    title = language.text("语言", "Language"),
                    summary = language.title,
                    expanded = languageSectionExpanded.value,
                    onClick = remember(languageSectionExpanded) { SettingsLanguageToggleAction(languageSectionExpanded) },
                )
                if (languageSectionExpanded.value) {
                    SectionCard { SettingsLanguageList(appState, viewModel)(this) }
                }
            }
        }
        item { SettingsTeachingItem(language, appState, teachingSectionExpanded, viewModel) }
        item { AccountSectionItem(language, account, accountSectionExpanded, viewModel) }
        item {
            BackupSectionItem(
                language, backupSummary(backup, language), backupSectionExpanded, backup.backupCount.toString(), backup,
                appState, viewModel, exportLauncher, pendingExportJson, importLauncher,
            )(this)
        }
        item { BillingSectionItem(language, billingSectionExpanded)(this) }
        item { with(SettingsScreenAboutItem(language, aboutSectionExpanded, openExternalUrl, activeLegalDocumentRaw)) { Content() } }
    }

    // The sheet is drawn only while the view model reports the auth dialog as open.
    if (authDialog.open) {
        AuthSheet(authDialog, language, viewModel)
    }
    // The stored raw string is mapped back to a document kind by rawValue; an unknown value shows
    // nothing. Closing the reader sets the holder back to null.
    activeLegalDocumentRaw.value
        ?.let { raw -> MeduLegalDocumentKind.entries.firstOrNull { it.rawValue == raw } }
        ?.let { kind -> LegalDocumentDialog(kind, language) { setActiveLegalDocumentRaw(state = activeLegalDocumentRaw, value = null) } }
}

private fun backupSummary(backup: BackupRuntimeState, language: AppLanguage): String {
    // With no timestamp the summary reads "No backup yet". Otherwise the value is treated as epoch
    // milliseconds and formatted in the device's default time zone, using Locale.ROOT for the
    // digits.
    val updatedAt = backup.latestUpdatedAt ?: return language.text("尚未备份", "No backup yet")
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(updatedAt))
    return language.text("最近备份 $time", "Last backup $time")
}

@Composable
private fun AccountSectionItem(
    language: AppLanguage,
    account: AccountRuntimeState,
    expanded: MutableState<Boolean>,
    viewModel: MeduRootViewModel,
) {
    val session = account.session
    // A guest session counts as not signed in, yet it still shows the info rows and the refresh
    // action below.
    val signedIn = session != null && !session.isGuest
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SettingsSectionButton(
            title = language.text("账号", "Account"),
            summary = when {
                // signedIn already implies that session is non-null.
                signedIn -> session!!.displayName
                // Connecting is shown only when the user is not signed in.
                account.isBootstrapping -> language.text("连接中", "Connecting")
                else -> language.text("访客", "Guest")
            },
            expanded = expanded.value,
            onClick = { expanded.value = !expanded.value },
        )
        if (expanded.value) {
            SectionCard {
                if (session != null) {
                    SettingsInfoRow(language.text("账户", "Account"), session.displayName)
                    SettingsInfoRow(language.text("余额", "Balance"), session.wallet.balance.toString())
                }
                account.error?.let { ErrorBanner(it) }
                // Only one of log out or log in appears, chosen by signedIn rather than by whether
                // a session exists.
                if (signedIn) {
                    SettingsActionRow(language.text("退出登录", "Log Out"), Icons.AutoMirrored.Filled.ExitToApp, danger = true, onClick = viewModel::logoutToGuest)
                } else {
                    SettingsActionRow(language.text("登录 / 注册", "Log In / Register"), Icons.Default.Person, onClick = { viewModel.openLogin() })
                }
                if (session != null) {
                    SettingsActionRow(language.text("刷新余额", "Refresh Wallet"), Icons.Default.Refresh, onClick = viewModel::refreshWallet)
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuthSheet(state: AuthDialogState, language: AppLanguage, viewModel: MeduRootViewModel) {
    // The sheet is in its verification phase while a challenge is pending; this changes the fields
    // and the button label.
    val inVerification = state.pendingChallenge != null
    ModalBottomSheet(
        onDismissRequest = viewModel::dismissAuth,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = AppBackground,
    ) {
        Text(
            language.text(if (state.registerMode) "注册" else "登录", if (state.registerMode) "Register" else "Log In"),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = PrimaryText,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AuthSheetLazyContent(
                state = state,
                inVerification = inVerification,
                language = language,
                onCodeChange = { viewModel.updateAuth(code = it) },
                onResendCode = viewModel::resendAuthCode,
                onBackToCredentials = viewModel::backAuthToCredentials,
                onEmailChange = { viewModel.updateAuth(email = it) },
                onPasswordChange = { viewModel.updateAuth(password = it) },
                onNicknameChange = { viewModel.updateAuth(nickname = it) },
                onToggleMode = viewModel::toggleAuthMode,
            )
            item {
                // The button is disabled while busy and calls the same submit in every phase. Its
                // label checks busy first, then verification, and otherwise offers to send a code.
                Button(onClick = viewModel::submitAuth, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        when {
                            state.busy -> language.text("请稍候…", "Please wait…")
                            inVerification -> language.text("验证", "Verify")
                            else -> language.text("获取验证码", "Send Code")
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun LegalDocumentDialog(kind: MeduLegalDocumentKind, language: AppLanguage, onClose: () -> Unit) {
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = AppBackground) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        kind.title(language),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = PrimaryText,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = onClose, content = closeIconContent(language))
                }
                // weight(1f) gives the body the space left over and scrolls it, so the close
                // button stays visible at the bottom.
                Text(
                    kind.body(language),
                    color = PrimaryText,
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                )
                // Both the icon and this button call the same onClose.
                TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End), content = closeLabelContent(language))
            }
        }
    }
}

@Composable
internal fun TeachingCardContent(appState: AppPersistedState, viewModel: MeduRootViewModel) {
    // Rows follow the enum order. The selected row comes from the persisted settings, and a click
    // goes through the view model rather than writing state here.
    TeachingStyle.entries.forEach { style ->
        SettingsSelectionRow(
            title = style.title,
            selected = appState.settings.teachingStyle == style,
            onClick = { viewModel.setTeachingStyle(style) },
        )
    }
}

/**
 * These helpers only read or write the given holder; a read during composition subscribes the
 * caller.
 */
internal fun isTeachingSectionExpanded(state: MutableState<Boolean>): Boolean = state.value

internal class ToggleTeachingSection(private val state: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Flips the flag, so repeated taps open and close the teaching section in turn.
        state.value = !state.value
    }
}

internal fun backupSectionExpanded(state: MutableState<Boolean>): Boolean = state.value

internal fun setBackupSectionExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun billingSectionExpanded(state: MutableState<Boolean>): Boolean = state.value

internal fun setBillingSectionExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun aboutSectionExpanded(state: MutableState<Boolean>): Boolean = state.value

internal fun setAboutSectionExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setActiveLegalDocumentRaw(state: MutableState<String?>, value: String?) {
    // Null closes the legal reader.
    state.value = value
}

internal fun setPendingExportJson(state: MutableState<String?>, value: String?) {
    // Null means no export is waiting; the export launcher then writes nothing.
    state.value = value
}
