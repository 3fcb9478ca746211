/*
 * Four teaching styles, each pairing a lowercase raw value with a display title.
 */
package cn.fenririx.medu.android.data

enum class TeachingStyle(val rawValue: String, val title: String) {
    Mentor("mentor", "Mentor"),
    Socratic("socratic", "Socratic"),
    Strict("strict", "Strict"),
    Concise("concise", "Concise")
}
