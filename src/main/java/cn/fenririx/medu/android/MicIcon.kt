/*
 * Draws the default filled microphone icon. Its null content description leaves it unannounced by
 * screen readers.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MicIcon() {
    Icon(imageVector = Icons.Default.Mic, contentDescription = null)
}
