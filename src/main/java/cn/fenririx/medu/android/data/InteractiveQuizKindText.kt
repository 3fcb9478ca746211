/*
 * Turns a quiz question kind into its raw value text.
 */
package cn.fenririx.medu.android.data

internal object InteractiveQuizKindText : (InteractiveQuizQuestionKind) -> CharSequence {
    override fun invoke(it: InteractiveQuizQuestionKind): CharSequence = it.rawValue
}
