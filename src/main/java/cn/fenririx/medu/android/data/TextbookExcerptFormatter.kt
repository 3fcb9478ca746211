/*
 * Formats a textbook as its bracketed name on one line and its excerpt, cut to the cap, below.
 */
package cn.fenririx.medu.android.data

internal class TextbookExcerptFormatter(
    private val maxCharsPerBook: Int
) : (ProjectTextbook) -> CharSequence {
    override fun invoke(book: ProjectTextbook): CharSequence =
        "[${book.name}]\n${book.excerpt.take(maxCharsPerBook)}"
}
