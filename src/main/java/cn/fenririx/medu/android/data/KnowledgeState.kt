/*
 * Lists the learning states a knowledge unit can be in, each with a raw string.
 */
package cn.fenririx.medu.android.data

enum class KnowledgeState(val rawValue: String) {
    Unknown("unknown"),
    Learning("learning"),
    Stable("stable"),
    Mastered("mastered"),
}
