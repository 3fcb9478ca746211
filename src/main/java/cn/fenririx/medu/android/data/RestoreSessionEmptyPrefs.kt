/*
 * Handles an error in a Preferences flow by ignoring the throwable and emitting empty preferences,
 * so later reads find no keys set.
 */
package cn.fenririx.medu.android.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

private class RestoreSessionEmptyPrefs : suspend (FlowCollector<Preferences>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Preferences>, throwable: Throwable) {
        collector.emit(emptyPreferences())
    }
}
