/*
 * Closes the map menu and opens the add-node flow with the map's root node as the new node's
 * parent.
 */
package cn.fenririx.medu.android

import cn.fenririx.medu.android.data.CognitiveNode

internal fun AddRootNodeAction(
    root: CognitiveNode?,
    onMapMenuOpenChange: (Boolean) -> Unit,
    onParentForNewNodeChange: (String?) -> Unit,
    onShowAddNodeChange: (Boolean) -> Unit
) {
    onMapMenuOpenChange(false)
    // A null root passes a null parent id.
    onParentForNewNodeChange(root?.id)
    onShowAddNodeChange(true)
}
