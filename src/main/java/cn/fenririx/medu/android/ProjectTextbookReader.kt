package cn.fenririx.medu.android

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.ProjectTextbook
import cn.fenririx.medu.android.data.TextbookTextExtractor
import java.util.zip.Inflater

/**
 * Reads each URI on its own, in order. A failure skips that file and records its name instead of
 * stopping the batch.
 */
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

/**
 * Reads one picked file as a textbook: PDF text operators, RTF without its control words, anything
 * else as UTF-8 text. Gives null when no text is found.
 */
internal fun readProjectTextbook(context: Context, uri: Uri): ProjectTextbook? {
    val resolver = context.contentResolver
    val name = resolver.displayName(uri) ?: uri.lastPathSegment?.substringAfterLast('/') ?: return null
    val mimeType = resolver.getType(uri)
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    val excerpt = when {
        mimeType == "application/pdf" || name.endsWith(".pdf", ignoreCase = true) ->
            TextbookTextExtractor.normalizeExcerpt(extractPdfText(bytes))
        mimeType?.contains("rtf") == true || name.endsWith(".rtf", ignoreCase = true) ->
            TextbookTextExtractor.extractRtfText(bytes.toString(Charsets.UTF_8))
        else -> TextbookTextExtractor.normalizeExcerpt(bytes.toString(Charsets.UTF_8))
    }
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

/**
 * Collects the literal strings shown by the text operators (Tj, TJ, ', ") of every content stream,
 * inflating FlateDecode streams. Fonts with custom encodings give no readable text.
 */
private fun extractPdfText(bytes: ByteArray): String {
    val raw = bytes.toString(Charsets.ISO_8859_1)
    val text = StringBuilder()
    Regex("stream\\r?\\n").findAll(raw).forEach { start ->
        val end = raw.indexOf("endstream", start.range.last)
        if (end < 0) return@forEach
        val data = raw.substring(start.range.last + 1, end).toByteArray(Charsets.ISO_8859_1)
        val content = runCatching {
            val inflater = Inflater().apply { setInput(data) }
            val out = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                out.write(buffer, 0, count)
            }
            inflater.end()
            out.toByteArray().toString(Charsets.ISO_8859_1)
        }.getOrNull()?.takeIf { it.isNotEmpty() } ?: data.toString(Charsets.ISO_8859_1)
        Regex("\\[((?:\\\\.|[^\\]])*)\\]\\s*TJ|\\(((?:\\\\.|[^\\\\)])*)\\)\\s*(?:Tj|'|\")").findAll(content).forEach { op ->
            val strings = op.groupValues[1].takeIf { it.isNotEmpty() }
                ?.let { array -> Regex("\\(((?:\\\\.|[^\\\\)])*)\\)").findAll(array).map { it.groupValues[1] }.joinToString("") }
                ?: op.groupValues[2]
            text.append(unescapePdfString(strings)).append(' ')
        }
    }
    return text.toString()
}

private fun unescapePdfString(value: String): String =
    Regex("\\\\([0-7]{1,3}|.)").replace(value) { match ->
        val escaped = match.groupValues[1]
        when {
            escaped[0].isDigit() -> escaped.toInt(8).toChar().toString()
            escaped == "n" -> "\n"
            escaped == "r" -> "\r"
            escaped == "t" -> "\t"
            else -> escaped
        }
    }
