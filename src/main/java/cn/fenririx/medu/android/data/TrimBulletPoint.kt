/*
 * Removes whitespace and a leading run of dashes, stars or bullets, so " -- item " becomes "item".
 */
package cn.fenririx.medu.android.data

private object TrimBulletPoint : (String) -> String {
    override fun invoke(text: String): String =
        text.trim().trimStart('-', '*', '•').trim()
}
