/*
 * Renders a collapsible About section as a lazy-list item, with every label given in two languages
 * through language.text. The caller owns both MutableState values, so a tap writes straight into
 * them and Compose recomposes whatever reads them. Picking a document row stores that kind's raw
 * value in activeLegalDocumentRaw; the other action rows hand a link to openExternalUrl.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.MeduLegalDocumentKind

internal class SettingsScreenAboutItem(
    private val language: AppLanguage,
    private val isAboutSectionExpanded: MutableState<Boolean>,
    private val openExternalUrl: (String) -> Unit,
    private val activeLegalDocumentRaw: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The click negates the current value instead of setting it, so a second tap collapses
            // the card again.
            SettingsSectionButton(title = language.text("关于", "About"), summary = language.text("协议 / 隐私 / 支持", "Policies / Privacy / Support"), expanded = isAboutSectionExpanded.value, onClick = { isAboutSectionExpanded.value = !isAboutSectionExpanded.value })
            if (isAboutSectionExpanded.value) {
                SectionCard {
                    // One row per enum entry, in declaration order, so a new MeduLegalDocumentKind
                    // gets its row without changes here.
                    MeduLegalDocumentKind.entries.forEach { kind ->
                        SettingsActionRow(kind.title(language), legalDocumentIcon(kind), onClick = { activeLegalDocumentRaw.value = kind.rawValue })
                    }
                    // Both danger flags are set only on this row, while the support row below sets
                    // danger alone.
                    SettingsActionRow(language.text("删除账号", "Delete Account"), Icons.Default.Delete, danger = true, strongDanger = true, onClick = { openExternalUrl("https://app.example/account-deletion.html") })
                    SettingsActionRow(language.text("技术支持", "Technical Support"), Icons.Default.Person, danger = true, onClick = { openExternalUrl("mailto:support@app.example") })
                    SettingsInfoRow(language.text("服务备案号", "Filing Number"), "京ICP备2022033478号-4A")
                }
            }
        }
    }
}
