/*
 * Room access to per-thread compaction state. Drafts are looked up by thread id, written by upsert
 * and removed by deleteDraft. Events are only inserted here and read back newest first, either
 * once or as a Flow.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Upsert
import com.quatadex.agent.data.db.entity.CompactionDraftEntity
import com.quatadex.agent.data.db.entity.CompactionEventEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CompactionDao {
    /**
     * Inserts the draft, or updates the existing row when its key already exists.
     */
    @Upsert
    suspend fun upsertDraft(draft: CompactionDraftEntity)

    @Insert
    suspend fun insertEvent(event: CompactionEventEntity): Long

    @Query("SELECT * FROM compaction_drafts WHERE thread_id = :threadId LIMIT 1")
    suspend fun getDraft(threadId: Long): CompactionDraftEntity?

    @Query("SELECT * FROM compaction_events WHERE thread_id = :threadId ORDER BY created_at DESC, id DESC")
    suspend fun listEvents(threadId: Long): List<CompactionEventEntity>

    /**
     * Events with equal created_at are ordered by id descending, so the higher id comes first.
     */
    @Query("SELECT * FROM compaction_events WHERE thread_id = :threadId ORDER BY created_at DESC, id DESC")
    fun observeEvents(threadId: Long): Flow<List<CompactionEventEntity>>

    @Query("DELETE FROM compaction_drafts WHERE thread_id = :threadId")
    suspend fun deleteDraft(threadId: Long): Int
}
