/*
 * Draws the Material filled upward arrow tinted white instead of the ambient content color,
 * without any content description.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun ArrowUpwardWhiteIcon () { Icon(Icons.Default.ArrowUpward, null, tint = Color.White) }
