/*
 * Flips the about section's stored expanded flag on each call, reading and writing it only through
 * the shared helpers.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

private class AboutSectionToggle(
    private val aboutSectionState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setAboutSectionExpanded(
            state = aboutSectionState,
            value = !aboutSectionExpanded(aboutSectionState),
        )
    }
}
