package cn.fenririx.medu.android

import android.content.Context
import android.net.Uri
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.ProjectTextbook

/**
 * Reads each URI on its own, in order. A failure skips that file and records its name instead of
 * stopping the batch.
 */
private suspend fun readTextbooks(
    uris: List<Uri>,
    context: Context,
    language: AppLanguage
): Pair<List<ProjectTextbook>, List<String>> {
    val textbooks = mutableListOf<ProjectTextbook>()
    val skippedNames = mutableListOf<String>()
    uris.forEach { uri ->
        val textbook = runCatching { readProjectTextbook(context, uri) }.getOrNull()
        if (textbook == null) {
            // A segment such as "primary:Books/math.pdf" yields "math.pdf".
            skippedNames += context.contentResolver.displayName(uri)
                ?: uri.lastPathSegment?.substringAfterLast('/')
                ?: language.text("未知教材", "Unknown textbook")
        } else {
            textbooks += textbook
        }
    }
    return textbooks to skippedNames
}
