/*
 * Click handler that flips the shared expanded flag for the language section, opening it if closed
 * and closing it if open.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

internal class SettingsLanguageToggleAction(
    private val isLanguageSectionExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isLanguageSectionExpanded.value = !isLanguageSectionExpanded.value
    }
}
