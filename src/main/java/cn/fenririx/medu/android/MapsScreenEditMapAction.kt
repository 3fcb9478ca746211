/*
 * Callback that, when invoked, passes the captured map's id and the shared editing-id state to
 * setEditingMapId.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import cn.fenririx.medu.android.data.CognitiveMap

internal class MapsScreenEditMapAction(private val selectedMap: CognitiveMap, private val editingMapIdState: MutableState<String?>) : () -> Unit {
    override fun invoke() = setEditingMapId(editingMapIdState, selectedMap.id)
}
