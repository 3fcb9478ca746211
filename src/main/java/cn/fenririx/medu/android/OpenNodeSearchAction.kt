/*
 * Closes the map menu, then shows the node search UI.
 */
package cn.fenririx.medu.android

internal fun OpenNodeSearchAction(
    onMapMenuOpenChange: (Boolean) -> Unit,
    onShowNodeSearchChange: (Boolean) -> Unit
) {
    onMapMenuOpenChange(false)
    onShowNodeSearchChange(true)
}
