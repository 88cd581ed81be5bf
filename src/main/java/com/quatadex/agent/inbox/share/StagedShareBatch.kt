/*
 * Stages shared input streams into temporary files under a shared byte budget, hashing each, then
 * moves them into the inbox media directory and keeps only the ones the caller's action reports as
 * saved. Call copy per stream, then register; close removes staging files still left.
 */
package com.quatadex.agent.inbox.share

import com.quatadex.agent.core.storage.BackupPublication
import com.quatadex.agent.core.storage.DataPaths
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class StagedShareBatch(
    private val paths: DataPaths,
    private var remainingBytes: Long,
) : Closeable {
    /**
     * Maps each staging file to its hash-named destination, in copy order.
     */
    private val staged = linkedMapOf<File, File>()

    suspend fun copy(
        input: InputStream,
        extension: String,
        maxFileBytes: Long,
    ): Pair<File, String> = input.use {
        paths.ensureDirectories()
        val tmp = File.createTempFile("share-", ".part", paths.stagingDir)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            // Cap is the smaller of batch budget and per-file limit: 5 MB left with a 10 MB limit
            // allows 5 MB.
            val limit = minOf(remainingBytes, maxFileBytes)
            tmp.outputStream().use { out ->
                val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    // Checked per chunk; on cancellation the catch deletes the partial file.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buf)
                    if (read < 0) break
                    total += read
                    if (total > limit) throw IOException("分享文件或本批大小超出上限")
                    digest.update(buf, 0, read); out.write(buf, 0, read)
                }
                // Forces the written bytes to storage before the file is later moved.
                out.fd.sync()
            }
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            // Named by content hash, so identical shares map to one destination.
            val final = File(paths.inboxMediaDir, "share_$sha$extension")
            staged[tmp] = final
            // Budget shrinks only after a copy fully succeeds.
            remainingBytes -= total
            Pair(final, sha)
        } catch (t: Throwable) {
            tmp.delete()
            throw t
        }
    }

    suspend fun register(action: suspend () -> Set<String>) {
        BackupPublication.commit {
            currentCoroutineContext().ensureActive()
            // 清理不可取消，且以入库返回的路径为准：仅删除未被入库的已发布文件
            withContext(NonCancellable) {
                val published = mutableListOf<File>()
                var savedPaths: Set<String> = emptySet()
                try {
                    BackupPublication.publish { staged.forEach { (src, dest) ->
                        if (!dest.exists()) {
                            Files.move(src.toPath(), dest.toPath(), StandardCopyOption.ATOMIC_MOVE)
                            published.add(dest)
                        }
                    } }
                    // If action throws, savedPaths stays empty and all files published here are
                    // removed.
                    savedPaths = action()
                } finally {
                    published.forEach { if (!savedPaths.contains(it.absolutePath)) it.delete() }
                }
            }
        }
    }

    override fun close() {
        // Files already moved by register are gone, so their delete does nothing.
        staged.keys.forEach { it.delete() }
    }
}
