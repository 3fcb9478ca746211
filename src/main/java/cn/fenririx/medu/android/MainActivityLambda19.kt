/*
 * Draws the filled forward-arrow icon, which AutoMirrored flips in right-to-left layouts. Its null
 * content description marks it as decorative for accessibility.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MainActivityLambda19() {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
}
