/*
 * Writes a file by filling a uniquely named hidden temp file in the same directory, syncing it to
 * disk, then moving it over the target with an atomic rename where supported; writeText encodes to
 * bytes and takes the same path.
 */
package com.quatadex.agent.core.storage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

class AtomicFileWriter {
    fun writeText(target: File, content: String, charset: Charset = Charsets.UTF_8) {
        writeBytes(target, content.toByteArray(charset))
    }

    fun writeBytes(target: File, bytes: ByteArray) {
        val targetFile = target.absoluteFile
        val parent = targetFile.parentFile
            ?: throw IOException("Target path has no parent directory: ${target.path}")

        // Checks exists again after mkdirs fails, because another thread or process may have
        // created the directory in the meantime.
        if (!parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw IOException("Failed to create parent directory: ${parent.path}")
        }

        // Keeping the temp file beside the target keeps the move on one file system, and the UUID
        // keeps concurrent writers apart; for "a.json" the name is ".a.json.<uuid>.tmp".
        val tempFile = File(parent, ".${targetFile.name}.${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(tempFile).use { output ->
                output.write(bytes)
                output.flush()
                // Forces the bytes to storage before the move, so the target is not replaced by
                // unsynced data.
                output.fd.sync()
            }

            BackupPublication.publish {
                moveAtomically(tempFile, targetFile)
            }
        } catch (e: Throwable) {
            // Remove the partial temp file before propagating the failure.
            if (tempFile.exists()) {
                tempFile.delete()
            }
            throw e
        }
    }

    private fun moveAtomically(source: File, target: File) {
        try {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Falls back to a plain replacing move when the file system cannot rename atomically.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
