/*
 * Opens the database from buildDreamDatabase and checks the schema, the bootstrap and the open
 * callback. A fresh install has every expected table, and its full-text tables answer queries.
 * DbBootstrap backs up an older file before migrating and keeps only the newest backups.
 * LegacyRelayErrorCleanup truncates stored error messages once, guarded by a db_meta marker.
 */
package com.quatadex.agent.data.db

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.buildDreamDatabase
import com.quatadex.agent.data.db.entity.DbMetaEntity
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.data.db.entity.MessageFtsEntity
import com.quatadex.agent.data.db.entity.ThreadEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DreamDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun freshInstallOpensEveryTableAndPassesTheBootstrap() = runBlocking {
        val db = buildDreamDatabase(context)
        val sqlite = db.openHelper.writableDatabase
        val tables = sqlite.query("SELECT name FROM sqlite_master WHERE type = 'table'").use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(0)) }
        }
        val expected = listOf(
            "clients", "threads", "messages", "attachments", "compaction_drafts", "compaction_events",
            "client_facts", "fact_conflicts", "memory_items", "memory_ops", "inbox_items", "ilink_state",
            "usage_daily", "quotes", "kb_files", "kb_chunks", "messages_fts", "kb_fts", "db_meta",
        )
        assertTrue(tables.toString(), tables.containsAll(expected))
        // A MATCH query fails if the full-text table cannot be queried; the returned rows are not
        // checked.
        listOf("messages_fts", "kb_fts").forEach { fts ->
            sqlite.query("SELECT rowid FROM $fts WHERE $fts MATCH ?", arrayOf("probe")).use { it.moveToFirst() }
        }
        // The open callback ran once and left its marker.
        assertEquals("1", db.dbMetaDao().get("redacted_relay_errors_v1")?.value)
        db.close()
        val paths = DataPaths(context)
        assertTrue(paths.dbFile.isFile)
        // After close, a second bootstrap on the same file reports UpToDate at SCHEMA_VERSION, so
        // no backup is needed.
        assertEquals(DbBootstrapResult.UpToDate(DreamDatabase.SCHEMA_VERSION), DbBootstrap(paths).prepareForOpen(DreamDatabase.SCHEMA_VERSION))
    }

    @Test
    fun olderDatabaseIsBackedUpBeforeMigrationAndOldBackupsArePruned() {
        buildDreamDatabase(context).apply { openHelper.writableDatabase; close() }
        val paths = DataPaths(context)
        var now = 1_000L
        // The clock starts at 1000 and advances by one per call, so each call sees a different
        // time, and maxBackupsToKeep = 2 limits what stays on disk.
        val bootstrap = DbBootstrap(paths, { now++ }, maxBackupsToKeep = 2)
        // Asking for target version 2 on a version 1 file makes each of the three calls back up,
        // with the quick check reporting ok.
        val results = List(3) { bootstrap.prepareForOpen(targetVersion = 2) as DbBootstrapResult.BackedUp }
        assertTrue(results.all { it.oldVersion == 1 && it.quickCheckResult == "ok" })
        // Only the last two backups remain, because the first was pruned.
        assertEquals(results.drop(1).map { it.backupFile.name }.toSet(), paths.backupsDir.list()!!.toSet())
    }

    @Test
    fun legacyRelayErrorsAreCutAtTheColonAndLeaveTheIndexOnce() = runBlocking {
        val db = buildDreamDatabase(context)
        val threadId = db.threadDao().insert(ThreadEntity(updatedAt = 1))
        val error = "请求超时（HTTP 504）：<html>upstream body</html>"
        val id = db.messageDao().insert(MessageEntity(threadId = threadId, role = "assistant", content = error, status = "error", createdAt = 1))
        db.messageFtsDao().upsert(MessageFtsEntity(id, "upstream body"))
        // Deleting the marker makes the next open run the cleanup again.
        db.openHelper.writableDatabase.delete("db_meta", "`key` = ?", arrayOf("redacted_relay_errors_v1"))
        db.close()

        val reopened = buildDreamDatabase(context)
        // The content is cut before the full-width colon, and its index row no longer matches
        // upstream.
        assertEquals("请求超时（HTTP 504）", reopened.messageDao().getById(id)?.content)
        assertEquals(emptyList<Long>(), reopened.messageFtsDao().searchRowIds("upstream", 10))
        // With the marker back, a later open changes nothing.
        reopened.messageDao().update(MessageEntity(id, threadId, "assistant", error, "error", createdAt = 1))
        reopened.dbMetaDao().upsert(DbMetaEntity("redacted_relay_errors_v1", "1"))
        reopened.close()
        assertEquals(error, buildDreamDatabase(context).messageDao().getById(id)?.content)
    }
}
