/*
 * Checks the rules beneath backup and restore. DataPathResolver maps paths to relative paths only
 * under allowed roots. BackupArchiveCodec rejects archives whose file contents no longer match the
 * manifest or whose entry names climb out of the target folder. A queued RestoreGeneration that
 * fails its startup check is rolled back, with a notice that is reported once.
 */
package com.quatadex.agent.core.storage

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupRulesTest {
    private val paths = DataPaths(ApplicationProvider.getApplicationContext<Application>()).ensureDirectories()

    @Test
    fun managedPathsStayUnderTheAllowedRootsAndMediaIsNamedByItsHash() {
        val note = File(paths.workspaceDir, "a/b.md")
        assertEquals("workspace/a/b.md", DataPathResolver.toRelativePathOrNull(paths, note.absolutePath))
        // An absolute path under a different quatadex_data folder still maps to exports/x.pdf. A
        // traversal through workspace/.. and a relative db/ path both give null.
        assertEquals("exports/x.pdf", DataPathResolver.toRelativePathOrNull(paths, "/old/device/quatadex_data/exports/x.pdf"))
        assertNull(DataPathResolver.toRelativePathOrNull(paths, "workspace/../db/quatadex.db"))
        assertNull(DataPathResolver.toRelativePathOrNull(paths, "db/quatadex.db"))
        val stored = DataPathResolver.persistMediaStream(paths, "abc".byteInputStream(), "png")
        // The expected name is a 64-digit hex string followed by the png extension passed in.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad.png", stored.name)
    }

    /**
     * Copies every entry of source into a new in-memory zip and lets change rename an entry or
     * replace its bytes, so a test can tamper with one entry and keep the rest intact.
     */
    private fun rezip(source: File, change: (String, ByteArray) -> Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            ZipFile(source).use { original ->
                original.entries().toList().forEach { entry ->
                    val (name, bytes) = change(entry.name, original.getInputStream(entry).readBytes())
                    zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry()
                }
            }
        }
        return out.toByteArray()
    }

    @Test
    fun archiveValidationRefusesChangedFilesAndEntriesThatEscape() {
        val db = File(paths.stagingDir, "snapshot.db").apply { writeText("sqlite bytes") }
        File(paths.workspaceDir, "n.md").writeText("note")
        val zip = File(paths.backupsDir, "b.zip")
        BackupArchiveCodec.writeBackupArchive(db, paths.workspaceDir, zip, 1, 1L, "t")
        val target = File(paths.stagingDir, "restore")
        assertEquals(1, BackupArchiveCodec.extractAndValidate(zip.inputStream(), target).manifest.workspaceFileCount)

        val changed = rezip(zip) { name, bytes -> name to if (name == "workspace/n.md") "nope".toByteArray() else bytes }
        // Changing a file's bytes leaves its manifest entry as it was, so validation fails with an
        // IllegalArgumentException whose message is the path of that file.
        assertEquals("workspace/n.md", assertThrows(IllegalArgumentException::class.java) {
            BackupArchiveCodec.extractAndValidate(changed.inputStream(), target)
        }.message)
        val escaping = rezip(zip) { name, bytes -> (if (name == "workspace/n.md") "workspace/../../evil.md" else name) to bytes }
        assertThrows(SecurityException::class.java) { BackupArchiveCodec.extractAndValidate(escaping.inputStream(), target) }
        // An entry whose name climbs out with .. raises SecurityException, and the check that
        // follows confirms no evil.md appeared in rootDir.
        assertFalse(File(paths.rootDir, "evil.md").exists())
    }

    @Test
    fun aGenerationThatFailsItsCheckIsRolledBackAndReportedOnce() {
        File(paths.workspaceDir, "keep.md").writeText("old")
        // A prepared generation has one folder per entry in RestoreGeneration.roots; only
        // workspace/keep.md differs from the live data.
        val prepared = File(paths.stagingDir, "gen").apply { RestoreGeneration.roots.forEach { File(this, it).mkdirs() } }
        File(prepared, "workspace/keep.md").writeText("new")
        RestoreGeneration.queue(paths, prepared)

        // The check lambda always throws, so recoverAtStartup must undo the generation and report
        // ROLLED_BACK.
        val outcome = RestoreGeneration.recoverAtStartup(paths) { error("database does not open") }

        assertEquals(RestoreGeneration.Outcome.ROLLED_BACK, outcome)
        assertEquals("old", File(paths.workspaceDir, "keep.md").readText())
        assertFalse(RestoreGeneration.isPending(paths))
        // The notice is consumed by its first read: true once, then false.
        assertEquals(true, RestoreGeneration.consumeRollbackNotice(paths))
        assertEquals(false, RestoreGeneration.consumeRollbackNotice(paths))
    }
}
