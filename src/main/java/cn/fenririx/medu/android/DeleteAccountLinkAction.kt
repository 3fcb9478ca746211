/*
 * Opens the fixed account-deletion web page through the injected URL opener.
 */
package cn.fenririx.medu.android

private class DeleteAccountLinkAction(
    private val openExternalUrl: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        openExternalUrl("https://app.example/delete-account/")
    }
}
