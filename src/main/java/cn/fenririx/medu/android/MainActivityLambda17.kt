/*
 * Draws the default filled vertical three-dot menu icon. Its null content description leaves it
 * unannounced by screen readers.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MainActivityLambda17() {
    Icon(imageVector = Icons.Default.MoreVert, contentDescription = null)
}
