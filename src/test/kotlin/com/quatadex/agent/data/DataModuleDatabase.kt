/*
 * Provides a file-backed Room database for tests at DataPaths.dbFile. It opens through
 * PreparedOpenHelperFactory with a DbBootstrap, registers every migration in
 * DreamDatabaseMigrations.ALL and adds the LegacyRelayErrorCleanup callback.
 */
package com.quatadex.agent.data

import android.content.Context
import androidx.room.Room
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.DbBootstrap
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.data.db.DreamDatabaseMigrations
import com.quatadex.agent.data.db.LegacyRelayErrorCleanup
import com.quatadex.agent.data.db.PreparedOpenHelperFactory

/** The database exactly as app/di/DataModule builds it (a file under the app's data folder). */
internal fun buildDreamDatabase(context: Context): DreamDatabase {
    // ensureDirectories runs first so the folders on the database path exist before Room opens the
    // file.
    val paths = DataPaths(context).ensureDirectories()
    val bootstrap = DbBootstrap(paths, SystemWallClock)
    return Room.databaseBuilder(context, DreamDatabase::class.java, paths.dbFile.absolutePath)
        .openHelperFactory(PreparedOpenHelperFactory(bootstrap))
        .addMigrations(*DreamDatabaseMigrations.ALL)
        .addCallback(LegacyRelayErrorCleanup)
        .build()
}
