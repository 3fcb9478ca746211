/*
 * Maps a Preferences flow to its stored app-state JSON; each collect collects the upstream again
 * through a collector that extracts the key.
 */
package cn.fenririx.medu.android.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

private class RestoreStateMapFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        val mapped = RestoreStateMapCollector<Preferences>(collector)
        upstream.collect(mapped)
    }
}
