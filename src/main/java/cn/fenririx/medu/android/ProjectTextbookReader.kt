/*
 * Turns picked URIs into ProjectTextbook excerpts. readTextbooks handles each URI in order with
 * readProjectTextbook. It splits the results into textbooks that were read and names of skipped
 * files.
 */
package cn.fenririx.medu.android

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.ProjectTextbook
import cn.fenririx.medu.android.data.TextbookTextExtractor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper

internal suspend fun readTextbooks(
    uris: List<Uri>,
    context: Context,
    language: AppLanguage
): Pair<List<ProjectTextbook>, List<String>> {
    val textbooks = mutableListOf<ProjectTextbook>()
    val skippedNames = mutableListOf<String>()
    uris.forEach { uri ->
        val textbook = runCatching { readProjectTextbook(context, uri) }.getOrNull()
        if (textbook == null) {
            // The skip label tries the display name, then the text after the last '/' in the last
            // path segment (for example "primary:Books/math.pdf" gives "math.pdf"), then a
            // localized fallback.
            skippedNames += context.contentResolver.displayName(uri)
                ?: uri.lastPathSegment?.substringAfterLast('/')
                ?: language.text("未知教材", "Unknown textbook")
        } else {
            textbooks += textbook
        }
    }
    return textbooks to skippedNames
}

/**
 * Reads one picked file as a textbook: PDF text (pdfbox-android), RTF without its control words, anything
 * else as UTF-8 text. Gives null when no text is found.
 */
internal fun readProjectTextbook(context: Context, uri: Uri): ProjectTextbook? {
    val resolver = context.contentResolver
    // Without any name the file gives null and the caller counts it as skipped.
    val name = resolver.displayName(uri) ?: uri.lastPathSegment?.substringAfterLast('/') ?: return null
    val mimeType = resolver.getType(uri)
    // The whole file is read into memory; a provider that opens no stream gives null.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    val excerpt = when {
        // The PDF test runs first, and either the MIME type or the extension is enough.
        mimeType == "application/pdf" || name.endsWith(".pdf", ignoreCase = true) -> {
            // Init runs before every load so pdfbox-android can find its resources.
            PDFBoxResourceLoader.init(context.applicationContext)
            TextbookTextExtractor.normalizeExcerpt(PDDocument.load(bytes).use { PDFTextStripper().getText(it) })
        }
        // A substring match accepts any MIME type containing "rtf", for example "application/rtf"
        // or "text/rtf".
        mimeType?.contains("rtf") == true || name.endsWith(".rtf", ignoreCase = true) ->
            TextbookTextExtractor.extractRtfText(bytes.toString(Charsets.UTF_8))
        else -> TextbookTextExtractor.normalizeExcerpt(bytes.toString(Charsets.UTF_8))
    }
    // Whitespace-only excerpts count as unreadable, so readTextbooks lists the file as skipped.
    if (excerpt.isBlank()) return null
    return ProjectTextbook(name = name, excerpt = excerpt, mimeType = mimeType)
}

/**
 * The provider's display name of a content URI, or null when it has none.
 */
internal fun ContentResolver.displayName(uri: Uri): String? =
    query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }
