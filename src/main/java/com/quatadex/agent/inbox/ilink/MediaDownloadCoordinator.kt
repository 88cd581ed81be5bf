/*
 * Rows whose media is pending are claimed, downloaded and decrypted through the CDN downloader,
 * and their status is written back as ready, expired or failed. Both enqueueDownload and
 * resumePendingDownloads launch on the app scope and funnel into processItem. processItem claims
 * the id in a mutex-guarded set and takes a semaphore permit before processClaimed does the work.
 * Stored metadata may be sealed by a credential vault: the unsealed copy is used only for the
 * download. After a final outcome the stored credentials are purged and scrubbed from the saved
 * JSON.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.log.AppLogger
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.inbox.stage2.InboxStage2Trigger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json

/**
 * Downloads encrypted iLink media blobs from the CDN, decrypts them,
 * and updates [InboxItemEntity.mediaStatus].
 *
 * [enqueueDownload] starts a download for a single row. [resumePendingDownloads] picks up
 * rows that are still `pending`, page by page.
 * At most one download/decrypt run per inbox row is active at a time.
 */
class MediaDownloadCoordinator(
    private val inboxDao: InboxDao,
    private val cdnDownloader: CdnDownloader,
    private val logger: AppLogger,
    private val dispatchers: DispatchersProvider,
    private val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatchers.io),
    private val json: Json = OkHttpILinkApi.defaultJson,
    private val retryDelaysMs: List<Long> = DEFAULT_RETRY_DELAYS_MS,
    private val stage2Trigger: InboxStage2Trigger = InboxStage2Trigger.NoOp,
    private val mediaCredentialVault: ILinkMediaCredentialVault? = null,
    maxConcurrency: Int = DEFAULT_MAX_CONCURRENCY,
) {
    /**
     * Guards only inFlightIds and is never held during a download, so a slow transfer does not
     * block other claims.
     */
    private val mutex = Mutex()
    /**
     * The coerceAtLeast(1) turns a zero or negative setting into one permit instead of an invalid
     * semaphore.
     */
    private val downloadSemaphore = Semaphore(maxConcurrency.coerceAtLeast(1))
    /**
     * Holds the ids currently claimed; a second call for the same id returns null instead of
     * running a parallel download.
     */
    private val inFlightIds = mutableSetOf<Long>()

    fun enqueueDownload(itemId: Long) {
        // Non-positive ids are dropped silently.
        if (itemId <= 0L) return
        appScope.launch(dispatchers.io) {
            processItem(itemId)
        }
    }

    fun resumePendingDownloads() {
        appScope.launch(dispatchers.io) {
            migrateLegacyPlaintextMediaCredentials()
            // Keyset cursor: for example, a page of 50 ids ending at 120 makes the next query ask
            // for ids after 120, while a page of 30 ends the loop.
            var afterId = 0L
            while (true) {
                // A failed query counts as an empty page, so the resume run simply stops.
                val ids = runCatching {
                    inboxDao.listPendingMediaIdsAfter(afterId, RESUME_PAGE_SIZE)
                }.getOrElse { emptyList() }
                if (ids.isEmpty()) break
                // Items run one after another in this coroutine, retry delays included, so
                // resuming uses at most one permit at a time.
                ids.forEach { processItem(it) }
                afterId = ids.last()
                if (ids.size < RESUME_PAGE_SIZE) break
            }
        }
    }

    /** Seal legacy plaintext credentials of pending rows or scrub them from the other rows. */
    suspend fun migrateLegacyPlaintextMediaCredentials() {
        val vault = mediaCredentialVault ?: return
        val entities = runCatching {
            // Only one batch of up to 200 rows is handled per call.
            inboxDao.listLegacyPlaintextMediaMeta(200)
        }.getOrElse { emptyList() }
        for (entity in entities) {
            val meta = entity.mediaMetaJson
                ?.takeIf { it.isNotBlank() }
                ?.let { raw ->
                    runCatching {
                        json.decodeFromString(ILinkMediaMeta.serializer(), raw)
                    }.getOrNull()
                } ?: continue
            if (!meta.hasSensitiveCredentials()) continue
            // Pending rows still need their credentials for the download, so they are sealed;
            // other rows have no further use for them, so they are scrubbed with no reference.
            val next = when (entity.mediaStatus) {
                "pending" -> vault.seal(meta)
                else -> meta.scrubbedForStorage(credentialRef = null)
            }
            // A failed write is ignored, leaving the row as legacy plaintext.
            runCatching {
                inboxDao.updateMediaMetaJson(entity.id, json.encodeToString(ILinkMediaMeta.serializer(), next))
            }
        }
    }

    /** Returns resolved [InboxItemEntity.mediaStatus], or null if the row is missing or already being processed. */
    suspend fun processItem(itemId: Long): String? {
        mutex.withLock {
            // add returns false when the id is already claimed.
            if (!inFlightIds.add(itemId)) return null
        }
        try {
            // The permit is taken only after the claim succeeds, so rejected duplicates never wait
            // for or hold a permit.
            downloadSemaphore.withPermit {
                return processClaimed(itemId)
            }
        } finally {
            // Runs on every exit, including the return inside withPermit and thrown exceptions, so
            // an id is never left claimed.
            mutex.withLock {
                inFlightIds.remove(itemId)
            }
        }
    }

    private suspend fun processClaimed(itemId: Long): String? {
        val entity = inboxDao.getById(itemId) ?: return null
        // Rows that are no longer pending report their current status without downloading again.
        if (entity.mediaStatus != "pending") return entity.mediaStatus

        // Missing or blank metadata is a permanent failure with no retry.
        val storedMetaJson = entity.mediaMetaJson?.takeIf { it.isNotBlank() } ?: run {
            inboxDao.updateMedia(itemId, mediaPath = null, mediaSha256 = null, mediaStatus = "failed")
            return "failed"
        }
        val storedMeta = runCatching {
            json.decodeFromString(ILinkMediaMeta.serializer(), storedMetaJson)
        }.getOrElse { e ->
            logger.w(TAG, "无法解析媒体元数据 item=$itemId: ${e.message}")
            inboxDao.updateMedia(itemId, mediaPath = null, mediaSha256 = null, mediaStatus = "failed")
            return "failed"
        }

        // With no vault, or when unseal yields null, the stored metadata is used as is.
        val downloadMeta = mediaCredentialVault?.unseal(storedMeta) ?: storedMeta

        var attempt = 0
        while (true) {
            try {
                val result = cdnDownloader.downloadAndDecrypt(downloadMeta)
                inboxDao.updateMedia(
                    id = itemId,
                    mediaPath = result.file.absolutePath,
                    mediaSha256 = result.sha256Hex,
                    mediaStatus = "ready",
                )
                scrubAndPurge(storedMeta, itemId)
                stage2Trigger.enqueueIfNeeded()
                return "ready"
            } catch (e: ILinkMediaExpiredException) {
                logger.w(TAG, "媒体链接已过期 item=$itemId: ${e.message}")
                inboxDao.updateMedia(itemId, mediaPath = null, mediaSha256 = null, mediaStatus = "expired")
                scrubAndPurge(storedMeta, itemId)
                return "expired"
            } catch (e: AppError.Content) {
                logger.w(TAG, "媒体解密或参数失败 item=$itemId: ${e.message}")
                inboxDao.updateMedia(itemId, mediaPath = null, mediaSha256 = null, mediaStatus = "failed")
                scrubAndPurge(storedMeta, itemId)
                return "failed"
            } catch (e: Throwable) {
                // With the default three delays, the first attempt and three retries fail after
                // waits of 2, 4 and 8 seconds; attempt then equals 3 and the row is marked failed.
                if (attempt >= retryDelaysMs.size) {
                    logger.e(TAG, "媒体下载重试耗尽 item=$itemId", e)
                    inboxDao.updateMedia(itemId, mediaPath = null, mediaSha256 = null, mediaStatus = "failed")
                    scrubAndPurge(storedMeta, itemId)
                    return "failed"
                }
                val delayMs = retryDelaysMs[attempt]
                attempt++
                logger.w(
                    TAG,
                    "媒体下载瞬态失败 item=$itemId，${delayMs}ms 后重试 ($attempt/${retryDelaysMs.size}): ${e.message}",
                )
                if (delayMs > 0L) {
                    delay(delayMs)
                }
            }
        }
    }

    /**
     * The credentialRef is purged first, then the metadata is rewritten without it; a failed write
     * is ignored.
     */
    private suspend fun scrubAndPurge(meta: ILinkMediaMeta, itemId: Long) {
        mediaCredentialVault?.purge(meta.credentialRef)
        val scrubbed = meta.scrubbedForStorage(credentialRef = null)
        runCatching {
            inboxDao.updateMediaMetaJson(itemId, json.encodeToString(ILinkMediaMeta.serializer(), scrubbed))
        }
    }

    /**
     * True only for a non-blank path naming an existing regular file.
     */
    fun isReadyFilePresent(mediaPath: String?): Boolean =
        !mediaPath.isNullOrBlank() && File(mediaPath).isFile

    companion object {
        private const val TAG = "MediaDownloadCoord"
        const val RESUME_PAGE_SIZE = 50
        const val DEFAULT_MAX_CONCURRENCY = 3
        val DEFAULT_RETRY_DELAYS_MS = listOf(2_000L, 4_000L, 8_000L)
    }
}
