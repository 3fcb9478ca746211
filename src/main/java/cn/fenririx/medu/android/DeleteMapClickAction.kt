/*
 * Closes the map menu first, then invokes the delete-map callback.
 */
package cn.fenririx.medu.android

internal fun DeleteMapClickAction(
    onDeleteMap: () -> Unit,
    onMapMenuOpenChange: (Boolean) -> Unit
) {
    onMapMenuOpenChange(false)
    onDeleteMap()
}
