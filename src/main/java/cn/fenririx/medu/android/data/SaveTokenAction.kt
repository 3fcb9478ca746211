/*
 * Stores a non-blank token under the account-token key; a null, empty or whitespace-only token
 * removes the key instead.
 */
package cn.fenririx.medu.android.data

import androidx.datastore.preferences.core.MutablePreferences

private class SaveTokenAction(private val token: String?) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (!token.isNullOrBlank()) prefs[MeduRepository.Keys.accountToken] = token else prefs.remove(MeduRepository.Keys.accountToken)
    }
}
