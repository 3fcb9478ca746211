/*
 * Formats a memory chunk as a bracketed source line followed by its text cut to a character cap.
 */
package cn.fenririx.medu.android.data

internal class TextbookChunkFormatter(
    private val maxCharsPerBook: Int
) : (KnowledgeMemoryChunk) -> CharSequence {
    override fun invoke(chunk: KnowledgeMemoryChunk): CharSequence {
        val source = buildString {
            append("[")
            append(chunk.sourceName)
            // A blank location is left out: source "Book" with location "p. 3" gives "[Book · p.
            // 3]", with none "[Book]".
            if (chunk.location.isNotBlank()) append(" · ").append(chunk.location)
            append("]")
        }
        return "$source\n${chunk.text.take(maxCharsPerBook)}"
    }
}
