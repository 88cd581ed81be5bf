/*
 * Swaps four data directories under rootDir for a staged set, using durable marker files so an
 * interrupted swap is either finished or undone on the next recovery. queue fsyncs a prepared
 * directory holding every root and renames it to the pending directory. recover then takes one of
 * three paths: a committed marker only needs cleanup, a leftover switching marker triggers
 * rollback, and otherwise it moves each old root aside, moves the new one in, and runs verify on
 * the database file before committing. Rollback and incomplete notices are left at rootDir for
 * one-time reads, and retired transactions wait for cleanupRetired.
 */
package com.quatadex.agent.core.storage

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID

/** Startup-crash-safe restore generation; only the four whitelisted roots move. */
object RestoreGeneration {
    /**
     * The presence of this directory alone means a restore is queued.
     */
    private const val PENDING = ".restore-pending"
    private const val ROLLBACK_NOTICE = ".restore-rolled-back"
    private const val INCOMPLETE_NOTICE = ".restore-incomplete"
    /**
     * recover moves roots in this order and rollback walks them in reverse.
     */
    internal val roots = listOf("db", "workspace", "inbox_media", "exports")

    enum class Outcome { NONE, APPLIED, ROLLED_BACK }

    fun isPending(paths: DataPaths): Boolean = File(paths.rootDir, PENDING).isDirectory

    fun consumeRollbackNotice(paths: DataPaths): Boolean {
        val notice = File(paths.rootDir, ROLLBACK_NOTICE)
        // delete returns true only when the file existed, so each notice is reported once.
        return notice.delete()
    }

    fun consumeIncompleteNotice(paths: DataPaths): String? {
        val notice = File(paths.rootDir, INCOMPLETE_NOTICE)
        if (!notice.isFile) return null
        val detail = notice.readText()
        notice.delete()
        // An empty notice, written when nothing was missing, reads as null.
        return detail.ifBlank { null }
    }

    internal fun queue(
        paths: DataPaths,
        prepared: File,
        missing: List<String> = emptyList(),
    ) {
        // The notice is written inside the staging directory, so it travels with it. With 12
        // missing items the text gives 12 and lists the first 8, each cut to 90 characters.
        marker(
            File(prepared, INCOMPLETE_NOTICE),
            if (missing.isEmpty()) "" else
                "此备份有 ${missing.size} 项原件需重新提供：" +
                    missing.take(8).joinToString("、") { it.take(90) },
        )
        check(!isPending(paths)) { "已有恢复任务等待重新启动" }
        roots.forEach { root -> check(File(prepared, root).isDirectory) { "缺少暂存目录 $root" } }
        // Staged contents are synced before the rename makes the pending directory visible.
        syncDirectoryTree(prepared)
        move(prepared, File(paths.rootDir, PENDING))
    }

    fun recoverAtStartup(paths: DataPaths, verify: (File) -> Unit): Outcome =
        recover(paths, verify) {}

    internal fun recover(
        paths: DataPaths,
        verify: (File) -> Unit,
        afterMove: (String) -> Unit,
    ): Outcome {
        val transaction = File(paths.rootDir, PENDING)
        if (!transaction.isDirectory) return Outcome.NONE
        val old = File(transaction, ".previous")
        val switching = File(transaction, ".switching")
        val committed = File(transaction, ".committed")
        // A committed marker means verify already passed, so even after a crash only cleanup
        // remains.
        if (committed.isFile) {
            finishCommitted(paths, transaction)
            return Outcome.APPLIED
        }
        // A switching marker without a commit means an earlier attempt died mid-swap; its recorded
        // roots are rolled back, not retried.
        if (switching.exists()) {
            val existed = switching.readLines().filter { it.isNotEmpty() }
            check(existed.all { it in roots })
            rollback(paths, transaction, old, existed, afterMove)
            return Outcome.ROLLED_BACK
        }
        if (!old.isDirectory) check(old.mkdir())
        val existed = roots.filter { File(paths.rootDir, it).exists() }
        // Roots are recorded before any move, so rollback knows which to return and which were
        // absent from the start.
        marker(switching, existed.joinToString("\n"))
        // afterMove receives a label after each durable step; recoverAtStartup passes a no-op.
        afterMove("switching")
        try {
            roots.forEach { root ->
                val active = File(paths.rootDir, root)
                if (root in existed) {
                    move(active, File(old, root))
                    afterMove("old/$root")
                }
                move(File(transaction, root), active)
                afterMove("new/$root")
            }
            // verify rejects the new generation by throwing, which triggers rollback.
            verify(paths.dbFile)
            afterMove("opened")
            marker(committed, "verified")
            afterMove("committed")
        } catch (error: Exception) {
            // After the commit marker exists, a later failure is rethrown instead of undoing a
            // verified generation.
            if (committed.isFile) throw error
            rollback(paths, transaction, old, existed, afterMove)
            return Outcome.ROLLED_BACK
        }
        finishCommitted(paths, transaction)
        return Outcome.APPLIED
    }

    private fun rollback(
        paths: DataPaths,
        transaction: File,
        old: File,
        existed: List<String>,
        afterMove: (String) -> Unit,
    ) {
        // A previous startup move can fail after only one side reached the new
        // location, so every step is idempotent: skip a root that existed but was
        // never moved aside, discard a partially restored root, and only then
        // return its old generation home.
        roots.asReversed().forEach { root ->
            val active = File(paths.rootDir, root)
            val previous = File(old, root)
            val staged = File(transaction, root)
            // A root that existed but has no copy in previous was never moved aside, so the active
            // copy is still the old one.
            if (!previous.exists() && root in existed) return@forEach
            // An empty staged slot with an active root means the active root is the new copy; it
            // goes back into the transaction to be discarded.
            if (!staged.exists() && active.exists()) {
                move(active, staged)
                afterMove("discard/$root")
            }
            if (previous.exists()) {
                move(previous, active)
                afterMove("rollback/$root")
            }
        }
        marker(File(paths.rootDir, ROLLBACK_NOTICE), "previous generation restored")
        retire(transaction)
    }

    private fun finishCommitted(paths: DataPaths, transaction: File) {
        // The notice text, possibly empty, is copied up for consumeIncompleteNotice.
        marker(File(paths.rootDir, INCOMPLETE_NOTICE), File(transaction, INCOMPLETE_NOTICE).readText())
        retire(transaction)
    }

    private fun retire(transaction: File) {
        // A random name keeps each retirement from colliding with move's occupied-target check.
        val retired = File(transaction.parentFile, ".restore-retired-${UUID.randomUUID()}")
        move(transaction, retired)
    }

    internal fun cleanupRetired(paths: DataPaths) {
        paths.rootDir.listFiles()
            ?.filter { it.name.startsWith(".restore-retired-") }
            ?.forEach { it.deleteRecursively() }
    }

    private fun marker(file: File, text: String) {
        // Writing to a temp file, syncing, then atomically renaming leaves either the old marker
        // or the full new text after a crash.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.outputStream().use {
            it.write(text.toByteArray())
            it.fd.sync()
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        syncDirectory(requireNotNull(file.parentFile))
    }

    private fun move(source: File, destination: File) {
        // An occupied target fails with an IOException that names it, instead of leaving the
        // outcome to the filesystem.
        if (destination.exists()) {
            throw IOException("恢复目标目录已被占用：${destination.name}")
        }
        Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
        syncDirectory(requireNotNull(destination.parentFile))
        // Both parents are synced when they differ, so the entry's removal and creation are both
        // durable.
        if (source.parentFile != destination.parentFile) {
            syncDirectory(requireNotNull(source.parentFile))
        }
    }

    private fun syncDirectoryTree(root: File) {
        // Bottom-up order syncs children before their parents.
        root.walkBottomUp().filter(File::isDirectory).forEach(::syncDirectory)
    }

    private fun syncDirectory(directory: File) {
        // POSIX filesystems can fsync the directory descriptor around an atomic
        // rename. Windows forbids opening a directory this way, so it is skipped there.
        if (File.separatorChar == '\\') return
        FileChannel.open(directory.toPath(), StandardOpenOption.READ).use { it.force(true) }
    }
}
