/*
 * Returns true for strings that hold at least one non-whitespace character.
 */
package cn.fenririx.medu.android.data

private object IsNotBlankPoint : (String) -> Boolean {
    override fun invoke(text: String): Boolean = text.isNotBlank()
}
