/*
 * Callback that passes the shared create-project state and true to setShowCreateProject when
 * invoked.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

internal class MeduAndroidAppCreateProjectAction(private val showCreateProjectState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setShowCreateProject(showCreateProjectState, true)
}
