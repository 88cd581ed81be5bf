/*
 * Room access to per-client facts, looked up by client id and fact key. It offers a
 * replace-on-conflict upsert, single and list reads ordered by fact key, and a live Flow of one
 * client's facts. Writes are a version-guarded update for concurrent edits and a delete that
 * reports removed rows.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quatadex.agent.data.db.entity.ClientFactEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ClientFactDao {
    /**
     * REPLACE removes the clashing row and inserts this one. The stored version is whatever the
     * entity carries, not an increment.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(fact: ClientFactEntity)

    @Query("SELECT * FROM client_facts WHERE client_id = :clientId AND fact_key = :factKey LIMIT 1")
    suspend fun get(clientId: Long, factKey: String): ClientFactEntity?

    @Query("SELECT * FROM client_facts WHERE client_id = :clientId ORDER BY fact_key ASC")
    suspend fun listByClient(clientId: Long): List<ClientFactEntity>

    @Query("SELECT * FROM client_facts WHERE client_id = :clientId ORDER BY fact_key ASC")
    fun observeByClient(clientId: Long): Flow<List<ClientFactEntity>>

    // Only updates the row when its stored version still equals expectedVersion; returns the changed row count.
    @Query(
        """
        UPDATE client_facts
        SET value_text = :valueText,
            value_decimal = :valueDecimal,
            unit = :unit,
            confidence = :confidence,
            source_ref = :sourceRef,
            version = version + 1,
            updated_at = :updatedAt
        WHERE client_id = :clientId
          AND fact_key = :factKey
          AND version = :expectedVersion
        """
    )
    /**
     * Example: if the stored version is 3 and expectedVersion is 3, the row is written as version
     * 4 and the call returns 1. A second call that still passes 3 returns 0, so the caller must
     * re-read with get before retrying.
     */
    suspend fun updateWithVersionCheck(
        clientId: Long,
        factKey: String,
        expectedVersion: Long,
        valueText: String,
        valueDecimal: String?,
        unit: String?,
        confidence: String,
        sourceRef: String?,
        updatedAt: Long,
    ): Int

    /**
     * Returns 0 when no such fact exists.
     */
    @Query("DELETE FROM client_facts WHERE client_id = :clientId AND fact_key = :factKey")
    suspend fun delete(clientId: Long, factKey: String): Int
}
