/*
 * Room access to key/value metadata rows: upsert by key, lookup of one key, and a Flow of all
 * entries sorted by key.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.quatadex.agent.data.db.entity.DbMetaEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DbMetaDao {
    @Upsert
    suspend fun upsert(entry: DbMetaEntity)

    /**
     * key is quoted because KEY is an SQLite keyword.
     */
    @Query("SELECT * FROM db_meta WHERE `key` = :key LIMIT 1")
    suspend fun get(key: String): DbMetaEntity?

    @Query("SELECT * FROM db_meta ORDER BY `key` ASC")
    fun observeAll(): Flow<List<DbMetaEntity>>
}
