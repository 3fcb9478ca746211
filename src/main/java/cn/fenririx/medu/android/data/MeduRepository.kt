package cn.fenririx.medu.android.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives a single DataStore instance for this file name.
 */
internal val Context.meduPreferences: DataStore<Preferences> by preferencesDataStore(name = "medu_preferences")
