/*
 * Callback that, when invoked, passes the captured map's id and the shared deleting-id state to
 * setDeletingMapId.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import cn.fenririx.medu.android.data.CognitiveMap

internal class MapsScreenDeleteMapAction(private val selectedMap: CognitiveMap, private val deletingMapIdState: MutableState<String?>) : () -> Unit {
    override fun invoke() = setDeletingMapId(deletingMapIdState, selectedMap.id)
}
