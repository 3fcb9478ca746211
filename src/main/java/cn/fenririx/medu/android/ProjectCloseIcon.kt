/*
 * Draws the standard close icon, with a content description in the current app language for
 * accessibility services.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage

@Composable
private fun ProjectCloseIcon(language: AppLanguage) = Icon(
    imageVector = Icons.Default.Close,
    contentDescription = language.text("关闭", "Close"),
)
