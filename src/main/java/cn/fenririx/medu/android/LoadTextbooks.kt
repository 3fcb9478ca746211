/*
 * Reads the picked files off the main thread, adds any newly parsed textbooks to the shared list,
 * and reports files it could not read through the sheet error state.
 */
package cn.fenririx.medu.android

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.ProjectTextbook

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTextbooks(
    language: AppLanguage,
    uris: List<Uri>,
    context: Context,
    textbooks: MutableState<List<ProjectTextbook>>,
    sheetErrorMessage: MutableState<String?>,
) {
    val (parsedTextbooks, unreadableNames) = withContext(Dispatchers.IO) {
        readTextbooks(uris, context, language)
    }
    if (parsedTextbooks.isNotEmpty()) {
        // Existing textbooks come first, and distinctBy keeps the first match. An existing entry
        // therefore wins over a new one with the same name and excerpt, so picking the same file
        // twice adds nothing.
        val merged = (textbooks.value + parsedTextbooks)
            .distinctBy { it.name to it.excerpt }
        textbooks.value = merged
    }
    // This is set on every call. It becomes null when every file was read, which clears any
    // earlier error.
    sheetErrorMessage.value =
        unreadableNames
            .takeIf { it.isNotEmpty() }
            ?.let { names ->
                language.text(
                    "以下教材暂时无法解析：${names.joinToString("、")}。请上传可复制文本的 PDF/TXT/RTF 文件。",
                    "Failed to parse: ${names.joinToString(", ")}. Please upload PDF/TXT/RTF files with selectable text.",
                )
            }
}
