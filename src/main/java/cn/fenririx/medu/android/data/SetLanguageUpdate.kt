/*
 * Replaces only appLanguage inside settings; the copy carries over every other setting and state
 * field.
 */
package cn.fenririx.medu.android.data

private class SetLanguageUpdate(private val language: AppLanguage) : (AppPersistedState) -> AppPersistedState {
    override fun invoke(current: AppPersistedState): AppPersistedState =
        current.copy(settings = current.settings.copy(appLanguage = language))
}
