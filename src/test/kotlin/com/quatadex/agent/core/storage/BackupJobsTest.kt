/*
 * Exercises BackupManager end to end on a real database and workspace. A backup is written locally
 * and published to the public Downloads collection, and its manifest hashes match the zip
 * contents. A truncated zip is refused and leaves the data as it is. A full zip is queued as a
 * restore generation, which RestoreGeneration.recoverAtStartup applies on the next start.
 * ProcessExitStandIn.refusingExit lets the restore ask for a restart without the test process
 * exiting.
 */
package com.quatadex.agent.core.storage

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.data.db.entity.ThreadEntity
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ProcessExitStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupJobsTest {
    @get:Rule
    val koin = CoreKoinRule(logModule, dataModule)

    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Counts threads by opening the database file read-only with plain SQLite instead of Room,
     * reading whatever file the startup step put in place.
     */
    private fun threadCount(paths: DataPaths) =
        SQLiteDatabase.openDatabase(paths.dbFile.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT COUNT(*) FROM threads", null).use { it.moveToFirst(); it.getInt(0) }
        }

    @Test
    fun backupToDownloadsThenRestoreAtNextStartAndABrokenZipIsRefused() = runBlocking {
        val paths = koin.get<DataPaths>()
        val db = koin.get<DreamDatabase>()
        db.threadDao().insert(ThreadEntity(updatedAt = 1))
        val note = File(paths.workspaceDir, "01/notes.md").apply { parentFile!!.mkdirs(); writeText("原稿") }

        val result = koin.get<BackupManager>().backupToPublicDownloads()

        // The display path ends in the DreamFlutterMobile/备份 folder plus the zip's file name. The
        // MediaStore query below confirms that exactly one Downloads row has that name.
        assertTrue(result.publicDisplayPath.endsWith("DreamFlutterMobile/备份/${result.localZipFile.name}"))
        val published = context.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads.DISPLAY_NAME),
            "${MediaStore.Downloads.DISPLAY_NAME} = ?", arrayOf(result.localZipFile.name), null,
        )!!.use { it.count }
        assertEquals(1, published)
        val zipBytes = result.localZipFile.readBytes()
        ZipFile(result.localZipFile).use { zip ->
            val manifest = Json { ignoreUnknownKeys = true }.decodeFromString(
                BackupManifest.serializer(),
                zip.getInputStream(zip.getEntry(BackupManifest.MANIFEST_ENTRY_NAME)).readBytes().decodeToString(),
            )
            // The manifest's dbSha256 must equal the hex SHA-256 of the db/quatadex.db entry. Each
            // workspace file is listed under a workspace/ prefix with its own hash.
            assertEquals(sha256(zip.getInputStream(zip.getEntry("db/quatadex.db")).readBytes()), manifest.dbSha256)
            val entry = manifest.files.single { it.path == "workspace/01/notes.md" }
            assertEquals(sha256(note.readBytes()), entry.sha256)
        }

        // The data change after the backup; a broken zip is refused and leaves them as they are.
        note.writeText("改稿")
        db.threadDao().insert(ThreadEntity(updatedAt = 2))
        val manager = koin.get<BackupManager>()
        // Half of the zip's bytes make a truncated archive, and a successful restore would fail
        // the test. Afterwards no restore may be pending and the note keeps its newer text.
        runCatching { manager.restoreFromZipStream(ByteArrayInputStream(zipBytes.copyOf(zipBytes.size / 2))) }
            .onSuccess { throw AssertionError("broken zip accepted") }
        assertFalse(RestoreGeneration.isPending(paths))
        assertEquals("改稿", note.readText())

        // The restore is queued; the restart it asks for is the host's (refused here).
        val restore = ProcessExitStandIn.refusingExit { runBlocking { manager.restoreFromZipStream(zipBytes.inputStream()) } }
        assertTrue(restore.pendingRestart)
        assertTrue(RestoreGeneration.isPending(paths))
        // Closes the database so that nothing has the data open, as at a fresh start.
        db.close()

        // Next start: what DreamApp.attachBaseContext runs before anything opens the data.
        val next = DataPaths(context)
        assertEquals(
            RestoreGeneration.Outcome.APPLIED,
            RestoreGeneration.recoverAtStartup(next) { file -> BackupSqlite.verifyRoom(context, file) },
        )
        assertEquals("原稿", File(next.workspaceDir, "01/notes.md").readText())
        // The restored data is the backup's: the original note text and only the thread inserted
        // before the backup, not the two present later.
        assertEquals(1, threadCount(next))
    }
}
