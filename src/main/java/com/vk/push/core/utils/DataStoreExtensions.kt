package com.vk.push.core.utils

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

/**
 * Gets the current value for the specified key.
 *
 * @param key The preference key to retrieve
 * @return The current value or null if not found
 */
internal suspend fun <T> DataStore<Preferences>.getValue(key: Preferences.Key<T>): T? {
    // Only the first emitted snapshot is read, so this returns the value at call time and does not
    // keep observing; null covers both a missing key and an empty flow.
    return data.map { it[key] }.firstOrNull()
}

/**
 * Gets the current value for the specified key.
 *
 * @param key The preference key to retrieve
 * @param defaultSavedValue Default value to return if key is not found
 * @return The current value or default
 */
internal suspend fun <T> DataStore<Preferences>.getValue(
    key: Preferences.Key<T>,
    defaultSavedValue: T
): T {
    // A stored value always wins; the default is used only when the key is absent.
    return getValue(key) ?: defaultSavedValue
}

/**
 * Sets the value for the specified key.
 *
 * @param key The preference key to set
 * @param value The value to save
 */
internal suspend fun <T> DataStore<Preferences>.setValue(key: Preferences.Key<T>, value: T?) {
    edit { preferences ->
        if (value != null) {
            preferences[key] = value
        } else {
            preferences.remove(key)
        }
    }
}

/**
 * Gets a Flow for observing changes to the specified key.
 *
 * @param key The preference key to observe
 * @return Flow of values for the specified key
 */
internal fun <T> DataStore<Preferences>.getValueFlow(key: Preferences.Key<T>): Flow<T?> {
    // Emits null while the key is absent and re-emits on every preferences change, even when this
    // key's value is unchanged.
    return data.map { it[key] }
}
