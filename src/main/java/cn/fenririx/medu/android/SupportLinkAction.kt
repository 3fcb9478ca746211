/*
 * Opens the fixed support web page through the injected URL opener.
 */
package cn.fenririx.medu.android

private class SupportLinkAction(
    private val openExternalUrl: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        openExternalUrl("https://app.example/support/mstu")
    }
}
