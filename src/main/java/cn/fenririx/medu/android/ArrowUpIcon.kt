/*
 * Draws the Material filled upward arrow with no content description, so accessibility services
 * skip it.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ArrowUpIcon () { Icon(Icons.Default.ArrowUpward, null) }
