/*
 * Kinds of card section; rawValue holds each kind's lowercase string form, such as key_points.
 */
package cn.fenririx.medu.android.data

enum class LearningCardSectionType(
    val rawValue: String,
) {
    KeyPoints("key_points"),
    Explanation("explanation"),
    Code("code"),
    Formula("formula"),
    Vocabulary("vocabulary"),
    Examples("examples"),
    Notes("notes"),
    Custom("custom"),
}
