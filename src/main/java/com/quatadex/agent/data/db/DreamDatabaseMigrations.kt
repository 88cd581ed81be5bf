package com.quatadex.agent.data.db

import androidx.room.migration.Migration

/**
 * Room Migration 登记处。当前 SCHEMA_VERSION = 1，无前滚 Migration，故为空数组。
 */
object DreamDatabaseMigrations {
    /** 前滚 migration。 */
    val ALL: Array<Migration> = arrayOf<Migration>()
}
