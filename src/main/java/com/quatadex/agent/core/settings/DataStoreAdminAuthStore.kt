/*
 * Stores the admin authentication record (password hash, failed attempt count and lockout
 * deadline) in a Preferences DataStore. Reads turn the stored preferences into a record, filling
 * in defaults. Updates apply a caller transform inside one DataStore edit, write the fields back,
 * and return the record as it was committed.
 */
package com.quatadex.agent.core.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.quatadex.agent.core.security.AdminAuthRecord
import com.quatadex.agent.core.security.AdminAuthStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class DataStoreAdminAuthStore(
    private val dataStore: DataStore<Preferences>,
) : AdminAuthStore {

    /**
     * Emits a new record each time the stored preferences change.
     */
    override val recordFlow: Flow<AdminAuthRecord> = dataStore.data.map { preferences ->
        preferences.toRecord()
    }

    override suspend fun read(): AdminAuthRecord = recordFlow.first()

    override suspend fun update(transform: (AdminAuthRecord) -> AdminAuthRecord): AdminAuthRecord {
        // The transform runs inside DataStore's serialized edit, so concurrent updates cannot
        // interleave their read-modify-write of the counters.
        val updated = dataStore.edit { preferences ->
            val next = transform(preferences.toRecord())
            // A null hash removes the key, because preference values cannot be null.
            if (next.passwordHash == null) {
                preferences.remove(KEY_PASSWORD_HASH)
            } else {
                preferences[KEY_PASSWORD_HASH] = next.passwordHash
            }
            preferences[KEY_FAILED_ATTEMPTS] = next.failedAttempts
            preferences[KEY_LOCKED_UNTIL_MILLIS] = next.lockedUntilMillis
        }
        // The record is rebuilt from the preferences that edit returns after committing.
        return updated.toRecord()
    }

    /**
     * Missing keys become defaults, so a fresh store yields a null hash, 0 attempts and 0L.
     */
    private fun Preferences.toRecord(): AdminAuthRecord = AdminAuthRecord(
        passwordHash = this[KEY_PASSWORD_HASH],
        failedAttempts = this[KEY_FAILED_ATTEMPTS] ?: 0,
        lockedUntilMillis = this[KEY_LOCKED_UNTIL_MILLIS] ?: 0L,
    )

    /**
     * These key names are the persisted identifiers, so renaming them would leave existing stored
     * values unread.
     */
    private companion object {
        private val KEY_PASSWORD_HASH = stringPreferencesKey("admin_password_hash")
        private val KEY_FAILED_ATTEMPTS = intPreferencesKey("admin_failed_attempts")
        private val KEY_LOCKED_UNTIL_MILLIS = longPreferencesKey("admin_locked_until_millis")
    }
}
