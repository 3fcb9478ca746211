/*
 * Lists selectable model providers, each with a stored raw value and a display title.
 */
package cn.fenririx.medu.android.data

enum class ModelProvider(val rawValue: String, val title: String) {
    DeepSeek("deepSeek", "DeepSeek")
}
