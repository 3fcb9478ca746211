/*
 * Replaces only teachingStyle inside settings; the copy carries over the other settings and the
 * rest of the state.
 */
package cn.fenririx.medu.android.data

private class SetTeachingStyleUpdate(private val style: TeachingStyle) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState =
        current.copy(settings = current.settings.copy(teachingStyle = style))
}
