/*
 * Replaces a file's contents by letting a callback write into a temp file in the same directory.
 * The temp file is synced to disk and then atomically moved over the target.
 */
@file:JvmName("LegacyAppLogsKt")

package com.quatadex.agent.core.log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.file.Files
import java.nio.file.StandardCopyOption

@Throws(IOException::class)
fun replaceLogFileAtomically(
    file: File,
    write: (Writer) -> Unit,
) {
    val target = file.absoluteFile
    val parent = requireNotNull(target.parentFile) { "Required value was null." }
    parent.mkdirs()
    val temporary = Files.createTempFile(
        parent.toPath(),
        ".log-clean-",
        ".tmp",
    )
    try {
        FileOutputStream(temporary.toFile()).use { stream ->
            val writer = OutputStreamWriter(stream, Charsets.UTF_8).buffered()
            write(writer)
            writer.flush()
            // The sync runs before the move, so the renamed file already holds its full content on
            // disk.
            stream.fd.sync()
        }
        Files.move(
            temporary,
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    } finally {
        // After a successful move the temp path is gone, so this only deletes something when
        // writing or moving failed.
        Files.deleteIfExists(temporary)
    }
}
