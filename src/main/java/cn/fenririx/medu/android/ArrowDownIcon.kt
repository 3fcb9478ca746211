/*
 * Draws the Material filled downward arrow with no content description, so accessibility services
 * skip it.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ArrowDownIcon () { Icon(Icons.Default.ArrowDownward, null) }
