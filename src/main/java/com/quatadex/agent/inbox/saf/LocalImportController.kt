/*
 * Imports local media picked through the Storage Access Framework into the inbox. The two prepare
 * calls resolve URIs to source items on the IO dispatcher and flag batches that need large-batch
 * confirmation. importItems then handles one batch at a time under a mutex, publishing a fresh
 * progress snapshot after each item and a final one at the end. Each item is streamed into a
 * temporary file while its SHA-256 and first 16 bytes are collected; it is then classified,
 * checked against existing hashes, moved to a hash-based name and inserted as an inbox row.
 */
package com.quatadex.agent.inbox.saf

import android.net.Uri
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.storage.BackupPublication
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.inbox.stage2.InboxStage2Trigger
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * 本地媒体 SAF 导入路径。
 *
 * 流程：SAF URI → 校验扩展名/MIME/魔数 → 落盘到 inbox 媒体目录 →
 * SHA256 去重 → 写 InboxItemEntity(source_kind=local_saf, status=ready)。
 *
 * stage2Trigger 为可选依赖：有新条目入队时调用，为空时不触发。
 */
class LocalImportController(
    private val documentSource: LocalDocumentSource,
    private val inboxDao: InboxDao,
    private val dataPaths: DataPaths,
    private val dispatchers: DispatchersProvider,
    private val clock: Clock = SystemWallClock,
    private val stage2Trigger: InboxStage2Trigger? = null,
) : SafFacade {

    /**
     * Serializes whole batches, so two concurrent importItems calls never interleave their
     * counters or progress snapshots; a second caller suspends until the first batch has returned.
     */
    private val importMutex = Mutex()
    private val _progress = MutableStateFlow(ImportProgressState())
    /**
     * Read-only view of the latest snapshot; it keeps the last batch's final state until
     * resetProgress replaces it with a default state.
     */
    override val progress = _progress.asStateFlow()

    override suspend fun prepareTreeImport(treeUri: Uri): ImportPrepareResult = withContext(dispatchers.io) {
        val items = documentSource.listTreeFiles(treeUri)
        prepareItems(items)
    }

    override suspend fun prepareUrisImport(uris: List<Uri>): ImportPrepareResult = withContext(dispatchers.io) {
        val items = documentSource.resolvePickedUris(uris)
        prepareItems(items)
    }

    /**
     * An item counts as PDF if its extension is "pdf" or its MIME type is application/pdf in any
     * case. Nothing is filtered here, since both results carry the full item list.
     */
    fun prepareItems(items: List<LocalSourceItem>): ImportPrepareResult {
        val pdfCount = items.count { item ->
            LocalImportRules.extractExtension(item.displayName) == "pdf" ||
                item.mimeType.equals("application/pdf", ignoreCase = true)
        }
        return if (LocalImportRules.needsLargeBatchConfirmation(items.size, pdfCount)) {
            ImportPrepareResult.NeedsLargeBatchConfirmation(items, items.size, pdfCount)
        } else {
            ImportPrepareResult.Ready(items)
        }
    }

    /**
     * The lock is taken before switching to the IO dispatcher, and all counters are local to this
     * call, so the returned state describes only this batch.
     */
    override suspend fun importItems(items: List<LocalSourceItem>, clientId: Long?): ImportProgressState = importMutex.withLock {
        withContext(dispatchers.io) {
            dataPaths.ensureDirectories()
            // Read once per batch and used only for the session id shared by every item; each item
            // gets its own timestamp when it is ingested.
            val importedAt = clock.nowMillis()
            val sessionId = "local_saf_$importedAt"

            var processed = 0
            var enqueued = 0
            var duplicates = 0
            val rejected = mutableListOf<RejectedImportItem>()

            // isImporting is false for an empty list, so an empty batch never shows as running.
            _progress.value = ImportProgressState(
                isImporting = items.isNotEmpty(),
                totalCount = items.size,
                processedCount = 0,
                enqueuedCount = 0,
                duplicateSkippedCount = 0,
                rejectedItems = emptyList(),
            )

            items.forEach { item ->
                // .xls / WPS .et 表格在读取文件前直接拒绝
                val precheck = LocalImportRules.classify(item.displayName, item.mimeType)
                // Only the legacy-sheet reason is rejected this early. Other Unsupported results
                // from name and MIME alone still go to ingestSingleItem, where the header bytes
                // are also checked.
                if (precheck is ImportFileClassification.Unsupported &&
                    precheck.reason == LocalImportRules.LEGACY_SHEET_REASON
                ) {
                    rejected += RejectedImportItem(item.displayName, precheck.reason)
                    // isImporting is processed < items.size, so the snapshot for the last item
                    // already reads false: with 3 items, 3 < 3 is false.
                    processed++
                    _progress.value = ImportProgressState(
                        isImporting = processed < items.size,
                        totalCount = items.size,
                        processedCount = processed,
                        enqueuedCount = enqueued,
                        duplicateSkippedCount = duplicates,
                        rejectedItems = rejected.toList(),
                    )
                    return@forEach
                }

                val outcome = ingestSingleItem(item, clientId, sessionId, clock.nowMillis())
                when (outcome) {
                    IngestOutcome.Enqueued -> enqueued++
                    IngestOutcome.Duplicate -> duplicates++
                    is IngestOutcome.Rejected -> rejected += RejectedImportItem(item.displayName, outcome.reason)
                }
                processed++
                _progress.value = ImportProgressState(
                    isImporting = processed < items.size,
                    totalCount = items.size,
                    processedCount = processed,
                    enqueuedCount = enqueued,
                    duplicateSkippedCount = duplicates,
                    rejectedItems = rejected.toList(),
                )
            }

            val state = ImportProgressState(
                isImporting = false,
                totalCount = items.size,
                processedCount = processed,
                enqueuedCount = enqueued,
                duplicateSkippedCount = duplicates,
                rejectedItems = rejected.toList(),
            )
            _progress.value = state

            // Duplicates and rejections alone never trigger stage 2, and with no trigger supplied
            // this step does nothing.
            if (enqueued > 0) {
                stage2Trigger?.enqueueIfNeeded()
            }

            state
        }
    }

    override fun resetProgress() {
        _progress.value = ImportProgressState()
    }

    private suspend fun ingestSingleItem(
        item: LocalSourceItem,
        clientId: Long?,
        sessionId: String,
        importedAt: Long,
    ): IngestOutcome {
        // The temporary file sits in the same directory as its final name, so the later atomic
        // move stays inside one directory; nanoTime keeps names distinct between items.
        val tempPath = File(dataPaths.inboxMediaDir, "saf_tmp_${System.nanoTime()}.part")
        return try {
            // A null stream becomes a rejection before any temporary file is created.
            val stream = item.openStream() ?: return IngestOutcome.Rejected("无法读取文件：${item.displayName}")

            // 流式哈希 + 写入临时文件（边写边算，不整文件进内存）
            val digest = MessageDigest.getInstance("SHA-256")
            val headerBytes = ByteArray(16)
            var headerLen = 0
            var totalBytes = 0L

            stream.use { input ->
                FileOutputStream(tempPath).use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n <= 0) break
                        // Header capture copies from the start of each buffer until 16 bytes are
                        // held: if the first read returns 10 bytes, the next read supplies the
                        // remaining 6.
                        if (headerLen < headerBytes.size) {
                            val copy = minOf(n, headerBytes.size - headerLen)
                            System.arraycopy(buffer, 0, headerBytes, headerLen, copy)
                            headerLen += copy
                        }
                        digest.update(buffer, 0, n)
                        output.write(buffer, 0, n)
                        totalBytes += n
                    }
                    output.flush()
                    // Forces the written bytes to storage before the file is classified and moved.
                    output.fd.sync()
                }
            }

            // 分类（用实际头字节做魔数校验）
            val classification = LocalImportRules.classify(item.displayName, item.mimeType, headerBytes.copyOf(headerLen))
            if (classification is ImportFileClassification.Unsupported) {
                return IngestOutcome.Rejected(classification.reason)
            }
            // The cast relies on Supported being the only classification besides Unsupported; any
            // failure here is still caught below as a rejection.
            val supported = classification as ImportFileClassification.Supported

            // Two lowercase hex digits per byte, giving a 64-character string that serves as both
            // the external id and the file name part.
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }

            // SHA 去重（同 source + sha256 不重复接收）
            val existing = inboxDao.getBySourceAndExternalId("local_saf", sha256)
            // The lookup happens before the move, so a duplicate leaves the stored file untouched
            // and its temporary copy is removed in finally.
            if (existing != null) return IngestOutcome.Duplicate

            // 生成规范化文件名（绝不用原 displayName 当存储名）
            val normalizedName = "saf_$sha256.${supported.normalizedExtension}"
            val normalizedFile = File(dataPaths.inboxMediaDir, normalizedName)

            // If the hash-named file already exists, the move is skipped, the temporary copy is
            // deleted in finally, and the new row points at the existing file.
            BackupPublication.publish {
                if (!normalizedFile.exists()) {
                    Files.move(
                        tempPath.toPath(),
                        normalizedFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                }
            }

            // sizeBytes falls back to the streamed byte count when the source reports a negative
            // size.
            val metadataJson = Json.encodeToString(
                LocalMediaMetadata.serializer(),
                LocalMediaMetadata(
                    originalDisplayName = item.displayName,
                    mimeType = item.mimeType,
                    sizeBytes = if (item.sizeBytes >= 0) item.sizeBytes else totalBytes,
                    safUri = item.id,
                ),
            )

            // Both attribution and stage depend on clientId: without one the row waits in
            // needs_client.
            val entity = InboxItemEntity(
                source = "local_saf",
                externalId = sha256,
                sessionId = sessionId,
                clientId = clientId,
                attribution = if (clientId != null) "explicit" else "none",
                msgType = supported.msgType,
                mediaPath = normalizedFile.absolutePath,
                mediaSha256 = sha256,
                mediaMetaJson = metadataJson,
                mediaStatus = "ready",
                extractStatus = "pending",
                stage = if (clientId != null) "received" else "needs_client",
                sourceTime = importedAt,
                createdAt = importedAt,
            )

            // A non-positive row id means no row was added and is counted as a duplicate, covering
            // a matching row that appeared after the lookup.
            val rowId = inboxDao.insertIgnore(entity)
            if (rowId > 0L) IngestOutcome.Enqueued else IngestOutcome.Duplicate
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            // Every other failure becomes a per-item rejection, and the batch continues with the next
            // item.
            IngestOutcome.Rejected("导入失败：${t.message ?: item.displayName}")
        } finally {
            // Removes the temporary file after every outcome except a successful move, where it no
            // longer exists under this name.
            if (tempPath.exists()) tempPath.delete()
        }
    }

    /**
     * Each outcome maps to exactly one counter in importItems: enqueued, duplicate or rejected.
     */
    private sealed interface IngestOutcome {
        data object Enqueued : IngestOutcome
        data object Duplicate : IngestOutcome
        data class Rejected(val reason: String) : IngestOutcome
    }
}
