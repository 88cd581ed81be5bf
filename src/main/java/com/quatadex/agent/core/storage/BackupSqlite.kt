/*
 * Validates a restored SQLite backup file before the app uses it. migrateAndVerifyStagedDb runs
 * quick_check, requires the file's version to equal the manifest's and fall in the supported
 * range, then calls checkSchema. checkSchema compares the file with the live database by Room
 * identity hash and schema rows. When a Context is given, verifyRoom then opens the file through
 * Room and probes the FTS tables. requireCheckpoint separately inspects a checkpoint result
 * cursor.
 */
package com.quatadex.agent.core.storage

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteDatabase
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.data.db.DreamDatabaseMigrations
import java.io.File
import java.io.IOException

object BackupSqlite {
	// Expects a WAL checkpoint result row: not busy and every WAL frame checkpointed.
	fun requireCheckpoint(cursor: Cursor) {
		// Columns are the busy flag, the WAL frame count and the checkpointed frame count, so (0,
		// 120, 120) passes and (0, 120, 80) throws.
		val ok = cursor.moveToFirst()
			&& cursor.columnCount >= 3
			&& cursor.getInt(0) == 0
			&& cursor.getLong(1) == cursor.getLong(2)
		if (!ok) throw IOException("数据库仍有未归并的 WAL，未生成备份，请稍后重试")
	}
	// Opens the file through Room (running migrations) and probes the FTS tables.
	fun verifyRoom(context: Context, file: File) {
		// An absent or zero-length file fails here with IllegalStateException instead of being
		// opened as a database.
		check(file.isFile && file.length() > 0L)
		val db = Room.databaseBuilder(context, DreamDatabase::class.java, file.absolutePath)
			.addMigrations(*DreamDatabaseMigrations.ALL)
			.allowMainThreadQueries()
			.build()
		try {
			// Requesting the writable database forces Room to open the file, so migrations and
			// Room's open checks run at this point.
			val sqlite = db.openHelper.writableDatabase
			// The results are discarded; the query only has to succeed, which fails if a table is
			// missing or its full-text index cannot be queried.
			listOf("messages_fts", "kb_fts").forEach { table ->
				sqlite.query("SELECT rowid FROM $table WHERE $table MATCH 'restoreprobe' LIMIT 1").use { it.moveToFirst() }
			}
		} finally {
			// Closing in finally releases the file even when a probe throws.
			db.close()
		}
	}
	fun migrateAndVerifyStagedDb(context: Context?, file: File, expected: SupportSQLiteDatabase, manifestSchemaVersion: Int) {
		require(manifestSchemaVersion in 1..1) { "不支持的数据库版本 v$manifestSchemaVersion（当前应用最高支持 v1）" }
		val actualVersion = android.database.sqlite.SQLiteDatabase.openDatabase(file.path, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE).use { db ->
			db.rawQuery("PRAGMA quick_check", null).use { quick ->
				check(quick.moveToFirst() && quick.getString(0) == "ok" && !quick.moveToNext()) { "数据库 quick_check 失败" }
			}
			// The version is SQLite's user_version.
			val actualVersion = db.version
			require(actualVersion in 1..1) {
				"恢复数据库实际 schema 版本 v$actualVersion 超出支持范围（v1..v1）"
			}
			require(actualVersion == manifestSchemaVersion) { "备份清单版本 v$manifestSchemaVersion 与数据库实际版本 v$actualVersion 不一致" }
			actualVersion
		}
		if (actualVersion < 1) {
			requireNotNull(context) { "跨版本恢复旧备份需要 Android Context 以执行 Room 迁移" }
			verifyRoom(context, file)
			android.database.sqlite.SQLiteDatabase.openDatabase(file.path, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE).use { migrated ->
				runCatching { migrated.execSQL("DELETE FROM db_meta WHERE key = 'fts_tokenizer_version'") }
				migrated.rawQuery("PRAGMA journal_mode=DELETE", null).use { it.moveToFirst() }
			}
		}
		// The schema check always runs, but the Room open check below needs a Context.
		checkSchema(file, expected)
		context?.let { verifyRoom(it, file) }
	}
	// Compares the restored file against the live database: version, Room identity hash and schema objects.
	internal fun checkSchema(file: File, expected: SupportSQLiteDatabase) {
		android.database.sqlite.SQLiteDatabase.openDatabase(file.path, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE).use { actual ->
			require(actual.version == 1) { "恢复数据库实际 schema 版本不兼容" }
			// A missing row in the live database throws IllegalStateException rather than
			// comparing against null.
			val expectedHash = expected.query("SELECT identity_hash FROM room_master_table WHERE id=42").use { c ->
				if (c.moveToFirst()) c.getString(0) else throw IllegalStateException("Check failed.")
			}
			val actualHash = actual.rawQuery("SELECT identity_hash FROM room_master_table WHERE id=42", null).use { c ->
				c.moveToFirst() && c.getString(0) == expectedHash
			}
			require(actualHash) { "恢复数据库与当前 Room 身份不符" }
			// SQLite internal, Android metadata and Room modification-log objects are filtered
			// out, and ORDER BY fixes row order so the two lists can be compared with ==.
			val schemaSql = "SELECT type, name, sql FROM sqlite_master WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%' AND name != 'room_table_modification_log' ORDER BY type, name"
			val expectedRows = checkSchemaRows(expected.query(schemaSql))
			val actualRows = checkSchemaRows(actual.rawQuery(schemaSql, null))
			require(expectedRows == actualRows) { "恢复数据库的表、索引或触发器不完整" }
			actual.rawQuery("PRAGMA quick_check", null).use { c ->
				check(c.moveToFirst() && c.getString(0) == "ok" && !c.moveToNext()) { "数据库 quick_check 失败" }
			}
		}
	}
	/**
	 * SQL text is compared verbatim, so a whitespace difference counts as a mismatch.
	 */
	private fun checkSchemaRows(cursor: Cursor): List<List<String?>> = cursor.use {
		buildList { while (it.moveToNext()) add(listOf(it.getString(0), it.getString(1), it.getString(2))) }
	}
}
