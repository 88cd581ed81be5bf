/*
 * Room access to client records. The Flow queries re-emit a list, or a single client, whenever the
 * clients table changes; the suspend reads return one snapshot. Writes are inserts, full-row
 * updates and a status-only update. Lists are ordered by created_at, with id breaking ties so
 * equal timestamps keep a fixed order.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.quatadex.agent.data.db.entity.ClientEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ClientDao {
    @Query("SELECT * FROM clients ORDER BY created_at ASC, id ASC")
    fun observeAll(): Flow<List<ClientEntity>>

    @Query("SELECT * FROM clients WHERE status = :status ORDER BY created_at ASC, id ASC")
    fun observeByStatus(status: String): Flow<List<ClientEntity>>

    @Query("SELECT * FROM clients WHERE id = :id LIMIT 1")
    fun observeById(id: Long): Flow<ClientEntity?>

    @Query("SELECT * FROM clients ORDER BY created_at ASC, id ASC")
    suspend fun listAll(): List<ClientEntity>

    /**
     * Substring match on any of the four columns. SQLite's LIKE ignores ASCII case, so "uk"
     * matches "UK". A '%' or '_' inside the query acts as a wildcard, and an empty query matches
     * every row where a searched column is non-null.
     */
    @Query(
        """
        SELECT * FROM clients
        WHERE brand_name LIKE '%' || :query || '%'
           OR industry LIKE '%' || :query || '%'
           OR country LIKE '%' || :query || '%'
           OR default_context LIKE '%' || :query || '%'
        ORDER BY created_at ASC, id ASC
        """
    )
    fun search(query: String): Flow<List<ClientEntity>>

    @Query("SELECT * FROM clients WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): ClientEntity?

    @Insert
    suspend fun insert(client: ClientEntity): Long

    @Update
    suspend fun update(client: ClientEntity): Int

    /**
     * Changes only status and updated_at and leaves the other columns as stored; returns 0 when no
     * client has that id.
     */
    @Query("UPDATE clients SET status = :status, updated_at = :updatedAt WHERE id = :clientId")
    suspend fun updateStatus(clientId: Long, status: String, updatedAt: Long): Int
}
