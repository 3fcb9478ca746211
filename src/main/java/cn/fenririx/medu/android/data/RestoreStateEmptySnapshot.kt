/*
 * Ignores the given throwable and emits empty preferences, so a failed Preferences read goes on as
 * if no values were stored.
 */
package cn.fenririx.medu.android.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

private class RestoreStateEmptySnapshot : suspend (FlowCollector<Preferences>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Preferences>, throwable: Throwable) {
        collector.emit(emptyPreferences())
    }
}
