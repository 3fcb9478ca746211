/*
 * Formats a card section as its title, a colon and a space, then its content.
 */
package cn.fenririx.medu.android.data

internal object CardSectionText : (LearningCardSection) -> CharSequence {
    override fun invoke(section: LearningCardSection): CharSequence = "${section.title}: ${section.content}"
}
