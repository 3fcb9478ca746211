/*
 * Formats a card section as one "title: content" line for joining.
 */
package cn.fenririx.medu.android.data

internal object SectionLine : (LearningCardSection) -> CharSequence {
    override fun invoke(section: LearningCardSection): CharSequence =
        "${section.title}: ${section.content}"
}
