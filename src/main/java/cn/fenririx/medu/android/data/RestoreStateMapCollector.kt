/*
 * Forwards the app-state JSON of each emitted Preferences value, or null when it is unset; a value
 * that is not Preferences throws at the cast.
 */
package cn.fenririx.medu.android.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class RestoreStateMapCollector<T>(private val collector: FlowCollector<String?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as Preferences)[MeduRepository.Keys.appStateJson])
    }
}
