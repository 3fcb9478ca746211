/*
 * Fills the whole screen with a Surface in AppBackground color that hosts the app content. It
 * passes the action from rememberClearInputFocusAction to the clearFocusOnOutsideTap modifier on
 * that Surface.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun MeduAppSurface() {
    val focusController = rememberClearInputFocusAction()
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .clearFocusOnOutsideTap(focusController),
        color = AppBackground,
    ) { MeduAppSurfaceContent() }
}
