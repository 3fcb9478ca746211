/*
 * Closes the map menu and sets handwriting mode to the opposite of the passed-in current value.
 */
package cn.fenririx.medu.android

internal fun ToggleHandwritingAction(
    showHandwriting: Boolean,
    onMapMenuOpenChange: (Boolean) -> Unit,
    onShowHandwritingChange: (Boolean) -> Unit
) {
    onMapMenuOpenChange(false)
    onShowHandwritingChange(!showHandwriting)
}
