/*
 * Flattens plain text or simple RTF into a single-line excerpt: extractRtfText strips markup, then
 * normalizeExcerpt collapses whitespace and caps length.
 */
package cn.fenririx.medu.android.data

object TextbookTextExtractor {
    fun normalizeExcerpt(raw: String, maxChars: Int = 2200): String {
        // Line breaks become spaces and whitespace runs collapse before truncation, so "a\r\n  b"
        // becomes "a b".
        return raw
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .split('\n')
            .joinToString(" ") { it.trim().replace(Regex("\\s+"), " ") }
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(maxChars)
    }

    fun extractRtfText(raw: String): String {
        // Replace RTF hex escapes (\'xx) with spaces
        val withoutHex = raw.replace(Regex("\\\\'[0-9a-fA-F]{2}"), " ")
        // Must run before the control-word strip, or paragraphs would merge without a space.
        val withBreaks = withoutHex.replace(Regex("\\\\par[d]?"), "\n")
        // Drop remaining control words such as \b0 or \fs24
        val withoutTags = withBreaks.replace(Regex("\\\\[a-zA-Z]+\\d* ?"), "")
        return normalizeExcerpt(withoutTags.replace("{", "").replace("}", ""))
    }
}
