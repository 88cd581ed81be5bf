package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.quatadex.agent.data.db.entity.UsageDailyEntity

import kotlinx.coroutines.flow.Flow

/**
 * Data access for [UsageDailyEntity].
 */
@Dao
interface UsageDailyDao {

    /**
     * A date with no rows emits an empty list.
     */
    @Query("SELECT * FROM usage_daily WHERE date = :date")
    fun observeByDate(date: String): Flow<List<UsageDailyEntity>>

    @Query("SELECT * FROM usage_daily WHERE date = :date AND kind = :kind")
    suspend fun get(date: String, kind: String): UsageDailyEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: UsageDailyEntity)

    /**
     * Inserts a fresh row; a no-op when the row already exists.
     * Returns -1 (IGNORE) in that case.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(entry: UsageDailyEntity): Long

    /**
     * Increments an existing row in a single statement.
     */
    @Query(
        "UPDATE usage_daily SET count = count + :deltaCount, tokens = tokens + :deltaTokens " +
            "WHERE date = :date AND kind = :kind",
    )
    /**
     * Returns the number of rows updated, which is 0 when no row exists for (date, kind).
     */
    suspend fun incrementExisting(date: String, kind: String, deltaCount: Int, deltaTokens: Long): Int

    /**
     * Creates the row for `(date, kind)` if absent, then increments it.
     */
    suspend fun addUsage(date: String, kind: String, deltaCount: Int, deltaTokens: Long) {
        // The insert guarantees the increment finds a row. If two callers race, the second insert
        // is ignored and both increments apply, so neither delta is lost.
        insertIgnore(UsageDailyEntity(date, kind, count = 0, tokens = 0))
        incrementExisting(date, kind, deltaCount, deltaTokens)
    }
}
