/*
 * Turns an Android share intent into inbox rows in two phases. extractFromIntent reads the shared
 * text and stream URIs, checks each URI's grant and origin, and returns candidates that still
 * point at their source URI. ingestCandidates then copies those URIs into a StagedShareBatch,
 * hashes the bytes and inserts InboxItemEntity rows through insertIgnoreAll. The calls must run in
 * that order, because only extracted candidates carry pendingUri and mimeType. Stage 2 is enqueued
 * only when at least one row was really inserted.
 */
package com.quatadex.agent.inbox.share

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.inbox.stage2.InboxStage2Trigger
import kotlinx.coroutines.withContext
import java.io.IOException
import java.security.MessageDigest

class ShareIngestionService(
    private val context: Context,
    private val dataPaths: DataPaths,
    private val inboxDao: InboxDao,
    private val clock: Clock = SystemWallClock,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val stage2Trigger: InboxStage2Trigger = InboxStage2Trigger.NoOp,
) : ShareFacade {

    /**
     * Returns an empty list for a null intent or any action other than SEND or SEND_MULTIPLE. A
     * share with no URIs gives at most one text candidate, hashed from its UTF-8 bytes and named
     * after its first line, cut to 40 characters.
     */
    suspend fun extractFromIntent(intent: Intent?): List<ShareCandidate> = withContext(dispatchers.io) {
        val action = intent?.action ?: return@withContext emptyList()
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) {
            return@withContext emptyList()
        }
        val intentType = intent.type
        val candidates = mutableListOf<ShareCandidate>()
        // Text that is blank after trimming counts as absent, so a blank text-only share yields no
        // candidates.
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()?.takeIf { it.isNotEmpty() }
        val uris = extractUris(intent, action)

        if (uris.isEmpty()) {
            if (text != null) {
                val bytes = text.toByteArray(Charsets.UTF_8)
                candidates.add(
                    ShareCandidate(
                        displayName = text.lineSequence().firstOrNull()?.take(40) ?: "分享文本",
                        msgType = "text",
                        textContent = text,
                        mediaPath = null,
                        sha256Hex = sha256Hex(bytes),
                    ),
                )
            }
            return@withContext candidates
        }

        // The limit is checked before distinct(), so duplicate URIs count toward the 32. Exceeding
        // it throws IllegalArgumentException before any URI is inspected.
        require(uris.size <= MAX_FILES) { "一次最多分享 $MAX_FILES 份文件" }

        // A stream URI is accepted only if the intent carries the read-grant flag and the same URI
        // also appears in clipData.
        val grantedUris =
            buildSet {
                val clipData = intent.clipData
                for (index in 0 until (clipData?.itemCount ?: 0)) {
                    // ClipData items without a URI are skipped by the continue.
                    add(clipData?.getItemAt(index)?.uri ?: continue)
                }
            }
        // Duplicate URIs yield one candidate each. sha256Hex stays empty until ingestion copies
        // the bytes, and the shared text is attached to every file candidate.
        uris.distinct().forEach { sourceUri ->
            require(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0 && sourceUri in grantedUris) {
                "分享来源未授予本次文件读取权限"
            }
            requireGrantedExternalUri(sourceUri)
            val resolver = context.contentResolver
            // The provider's MIME type wins. The intent's type is only a fallback, and for a
            // multi-file share it may describe the whole group.
            val mime = resolver.getType(sourceUri) ?: intentType
            val displayName =
                queryDisplayName(resolver, sourceUri)
                    ?: buildFallbackName(mime)
            candidates.add(
                ShareCandidate(
                    displayName = displayName,
                    msgType = classifyMsgType(mime, displayName),
                    textContent = text,
                    mediaPath = null,
                    sha256Hex = "",
                    pendingUri = sourceUri,
                    mimeType = mime,
                ),
            )
        }
        candidates
    }

    /**
     * Returns inserted count, ignored count and the inserted rows. Every pending URI is checked
     * again, because its grant may have lapsed since extraction.
     */
    suspend fun ingestCandidates(
        clientId: Long,
        candidates: List<ShareCandidate>,
    ): ShareIngestOutcome = withContext(dispatchers.io) {
        if (candidates.isEmpty()) {
            return@withContext ShareIngestOutcome(0, 0, emptyList())
        }
        val now = clock.nowMillis()
        val insertedItems = mutableListOf<InboxItemEntity>()
        // The batch is closed when the block ends, including when staging throws. It enforces the
        // 128 MiB total across all files.
        StagedShareBatch(dataPaths, MAX_BATCH_BYTES).use { batch ->
            val staged =
                candidates.map { candidate ->
                    val uri = candidate.pendingUri
                    if (uri == null) {
                        candidate
                    } else {
                        requireGrantedExternalUri(uri)
                        val extension =
                            inferSafeExtension(candidate.displayName, candidate.mimeType)
                        val input =
                            context.contentResolver.openInputStream(uri)
                                ?: throw IOException("无法打开分享文件")
                        // Each file is limited to 64 MiB. The copy returns the staged file and the
                        // hash of its bytes.
                        val (file, hash) = batch.copy(input, extension, MAX_FILE_BYTES)
                        // The stored text becomes the display name plus any shared text on a new
                        // line, e.g. "a.pdf\nsee this".
                        candidate.copy(
                            textContent =
                                listOfNotNull(candidate.displayName, candidate.textContent)
                                    .joinToString("\n"),
                            mediaPath = file.absolutePath,
                            sha256Hex = hash,
                            pendingUri = null,
                        )
                    }
                }
            // externalId is the content hash, so a repeat of identical content is dropped by
            // insertIgnoreAll. sessionId takes the first 12 hash characters plus the timestamp,
            // e.g. "share_0123456789ab_1700000000000".
            val entities =
                staged.map { candidate ->
                    InboxItemEntity(
                        source = "android_share",
                        externalId = candidate.sha256Hex,
                        sessionId = "share_${candidate.sha256Hex.take(12)}_$now",
                        clientId = clientId,
                        attribution = "explicit",
                        msgType = candidate.msgType,
                        rawText = candidate.textContent ?: candidate.displayName,
                        mediaPath = candidate.mediaPath,
                        mediaSha256 = candidate.sha256Hex,
                        mediaStatus =
                            if (candidate.mediaPath != null) {
                                "ready"
                            } else {
                                "none"
                            },
                        extractStatus = "pending",
                        stage = "received",
                        sourceTime = now,
                        createdAt = now,
                    )
                }
            // Inserts all rows and keeps only those with a positive id. For example, ids [5, -1]
            // record only the first entity. The set of media paths of inserted rows is handed back
            // to the batch.
            batch.register {
                val ids = inboxDao.insertIgnoreAll(entities)
                ids.forEachIndexed { index, id ->
                    if (id > 0) {
                        insertedItems.add(entities[index].copy(id = id))
                    }
                }
                insertedItems.mapNotNullTo(linkedSetOf()) { it.mediaPath }
            }
        }
        if (insertedItems.isNotEmpty()) {
            stage2Trigger.enqueueIfNeeded()
        }
        // Ignored equals candidates minus inserted, e.g. 3 candidates with 2 inserted gives 1
        // ignored.
        ShareIngestOutcome(insertedItems.size, candidates.size - insertedItems.size, insertedItems)
    }

    /**
     * SEND yields zero or one URI, and SEND_MULTIPLE yields the stream list. From API 33 the typed
     * getters are used, and the deprecated ones below that.
     */
    private fun extractUris(intent: Intent, action: String): List<Uri> =
        if (action == Intent.ACTION_SEND_MULTIPLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            }.orEmpty()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            }?.let(::listOf).orEmpty()
        }

    /**
     * Each of the three require checks throws IllegalArgumentException. Only content URIs with a
     * non-blank authority free of '@' pass the first check.
     */
    private fun requireGrantedExternalUri(uri: Uri) {
        val authorityRaw = uri.authority.orEmpty()
        require(uri.scheme == ContentResolver.SCHEME_CONTENT && authorityRaw.isNotBlank() && '@' !in authorityRaw) {
            "请选择外部应用分享的文件"
        }
        // Reject URIs served by this app's own content providers.
        val internalAuthorities =
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
                .providers
                .orEmpty()
                .flatMap { provider -> provider.authority.orEmpty().split(';') }
        // One provider may declare several authorities separated by ';', so each is compared,
        // ignoring case.
        require(internalAuthorities.none { it.equals(authorityRaw, ignoreCase = true) }) { "不能导入应用内部文件" }
        // Confirms that this process currently holds read permission for the URI.
        require(
            context.checkUriPermission(
                uri,
                android.os.Process.myPid(),
                android.os.Process.myUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            ) == PackageManager.PERMISSION_GRANTED,
        ) {
            "文件读取授权已失效，请重新分享"
        }
    }

    /**
     * Any query exception, empty cursor, missing column or blank name yields null, which leads the
     * caller to a generated name.
     */
    private fun queryDisplayName(
        resolver: ContentResolver,
        uri: Uri,
    ): String? = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) cursor.getString(index)?.trim()?.takeIf(String::isNotEmpty) else null
            } else {
                null
            }
        }
    }.getOrNull()

    /**
     * For example, "image/png" gives "shared_file.png", while a null or unknown MIME type gives
     * "shared_file.bin".
     */
    private fun buildFallbackName(mime: String?): String {
        val extension = mime?.let(MimeTypeMap.getSingleton()::getExtensionFromMimeType) ?: "bin"
        return "shared_file.$extension"
    }

    /**
     * Non-alphanumeric characters are stripped from the name's extension, so "Report.PDF" gives
     * ".pdf" and "x.tar-gz" gives ".targz". An empty result, or one longer than 10 characters,
     * falls back to the MIME mapping and then to ".bin".
     */
    private fun inferSafeExtension(
        displayName: String,
        mimeType: String?,
    ): String {
        displayName.substringAfterLast('.', "")
            .lowercase()
            .filter(Char::isLetterOrDigit)
            .takeIf { it.isNotEmpty() && it.length <= 10 }
            ?.let { return ".$it" }
        return mimeType?.let(MimeTypeMap.getSingleton()::getExtensionFromMimeType)
            ?.lowercase()
            ?.takeIf(String::isNotEmpty)
            ?.let { ".$it" }
            ?: ".bin"
    }

    /**
     * MIME prefix or name suffix decides the type, checked in the order image, video, audio. For
     * example, "clip.mp4" with a null MIME type is "video", and audio maps to "voice".
     */
    private fun classifyMsgType(
        mime: String?,
        name: String,
    ): String {
        val m = mime?.lowercase() ?: ""
        val n = name.lowercase()
        return when {
            m.startsWith("image/") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".webp") -> "image"
            m.startsWith("video/") || n.endsWith(".mp4") -> "video"
            m.startsWith("audio/") || n.endsWith(".m4a") || n.endsWith(".mp3") -> "voice"
            else -> "file"
        }
    }

    companion object {
        private const val MAX_FILES = 32
        /**
         * 64 MiB is 67,108,864 bytes per file. The batch limit allows twice that in total.
         */
        private const val MAX_FILE_BYTES = 64L * 1024 * 1024
        private const val MAX_BATCH_BYTES = 128L * 1024 * 1024

        /**
         * Produces 64 lowercase hex characters, two per digest byte.
         */
        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte -> "%02x".format(byte) }
    }
}
