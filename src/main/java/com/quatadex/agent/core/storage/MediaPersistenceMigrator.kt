/*
 * Runs a one-time migration guarded by a db_meta flag. Attachments whose path lies under cacheDir
 * are persisted via DataPathResolver.persistMediaFile into "attachments" and their rows repointed.
 * Sketch history records are then rewritten the same way into "sketch_refs". Failures on single
 * items are logged and skipped, and the flag is written afterwards regardless.
 */
package com.quatadex.agent.core.storage

import com.quatadex.agent.core.log.AppLogger
import com.quatadex.agent.data.db.dao.AttachmentDao
import com.quatadex.agent.data.db.dao.DbMetaDao
import com.quatadex.agent.data.db.entity.AttachmentEntity
import com.quatadex.agent.data.db.entity.DbMetaEntity
import com.quatadex.agent.sketch.SketchHistoryRecord
import com.quatadex.agent.sketch.SketchHistoryStore
import java.io.File

/**
 * Moves media referenced by chat attachments or sketch history out of the cache directory
 * and into persisted media storage.
 */
class MediaPersistenceMigrator(
    private val dataPaths: DataPaths,
    private val cacheDir: File,
    private val attachmentDao: AttachmentDao,
    private val dbMetaDao: DbMetaDao,
    private val sketchHistoryStore: SketchHistoryStore,
    private val logger: AppLogger? = null,
) {
    /**
     * skipped is true only when the done flag was already set; the counts then stay 0.
     */
    data class MigrationSummary(
        val skipped: Boolean,
        val migratedAttachments: Int = 0,
        val migratedSketchRefs: Int = 0,
    )

    suspend fun migrateIfNeeded(): MigrationSummary {
        /**
         * Only the exact value "done" under this key counts; any other stored value reruns the
         * migration.
         */
        val done = dbMetaDao.get(META_KEY_DONE)?.value == META_VALUE_DONE
        if (done) return MigrationSummary(skipped = true)

        var migratedAttachments = 0
        var migratedSketchRefs = 0

        /**
         * A failing listAll is treated as no attachments, and the migration still goes on to mark
         * itself done.
         */
        val list = runCatching { attachmentDao.listAll() }.getOrDefault(emptyList())
        for (attachment in list) {
            if (!DataPathResolver.isInsideDirectory(attachment.path, cacheDir)) continue
            val source = File(attachment.path)
            // Missing or zero-length files are left alone and keep their cache path.
            if (!source.isFile || source.length() <= 0L) continue
            runCatching {
                val persisted = DataPathResolver.persistMediaFile(dataPaths, source, "attachments")
                attachmentDao.updatePath(attachment.id, persisted.absolutePath)
                // The count rises only after both the persist and the row update succeed; if
                // updatePath throws, the file is already persisted but the row keeps its old path
                // and is not counted.
                migratedAttachments += 1
            }.onFailure { error ->
                logger?.w(TAG, "迁移聊天图片附件 #${attachment.id} 失败", error)
            }
        }

        runCatching {
            val records = sketchHistoryStore.loadAllRaw()
            var changed = false
            var persistedCount = 0
            // A record whose file fails to persist keeps its cache path; the other records are
            // still updated.
            val updated = records.map { record ->
                val sourcePath = record.sourceImagePath
                if (sourcePath.isNullOrBlank() ||
                    !DataPathResolver.isInsideDirectory(sourcePath, cacheDir)
                ) {
                    return@map record
                }
                val source = File(sourcePath)
                if (!source.isFile || source.length() <= 0L) return@map record
                val persisted = runCatching {
                    DataPathResolver.persistMediaFile(dataPaths, source, "sketch_refs")
                }.getOrElse { error ->
                    logger?.w(TAG, "迁移意向图参考照失败", error)
                    return@map record
                }
                persistedCount += 1
                changed = true
                record.copy(sourceImagePath = persisted.absolutePath)
            }
            // replaceAll runs only if at least one record changed, so a pass that skips every
            // record writes nothing; if replaceAll throws, persistedCount is not added.
            if (changed) {
                sketchHistoryStore.replaceAll(updated)
                migratedSketchRefs += persistedCount
            }
        }.onFailure { error ->
            logger?.w(TAG, "迁移意向图参考照失败", error)
        }

        /**
         * This is written even when items failed, so an attachment that failed to persist stays in
         * the cache and is not retried on the next run.
         */
        dbMetaDao.upsert(DbMetaEntity(META_KEY_DONE, META_VALUE_DONE))
        if (migratedAttachments > 0 || migratedSketchRefs > 0) {
            logger?.i(
                TAG,
                "持久化媒体迁移完成：聊天附件 $migratedAttachments 项，意向图参考照 $migratedSketchRefs 项",
            )
        }
        return MigrationSummary(
            skipped = false,
            migratedAttachments = migratedAttachments,
            migratedSketchRefs = migratedSketchRefs,
        )
    }

    companion object {
        private const val TAG = "MediaPersistenceMigrator"
        const val META_KEY_DONE = "media_cache_migration_v1"
        const val META_VALUE_DONE = "done"
    }
}
