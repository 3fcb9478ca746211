/*
 * A thin wrapper that renders MeduAndroidApp as the Surface content and adds no layout or state.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.Composable

@Composable
internal fun MeduAppSurfaceContent() {
    MeduAndroidApp()
}
