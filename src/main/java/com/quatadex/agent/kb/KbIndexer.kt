/*
 * Builds a keyword index of knowledge-base files: text is split into chunks of at most
 * MAX_CHUNK_CHARS, each chunk is tokenized, and KbIndexStore replaces whatever it held for that
 * path. indexTextFile indexes one supplied text. reconcileWithDisk walks the preset top-level
 * directories, re-indexes files whose SHA-256 differs from the stored one, and deletes rows for
 * paths no longer on disk. Both run on the IO dispatcher under one shared mutex, so their store
 * writes never interleave. Category and owner client id come from PathPolicy, based on the path's
 * first segment.
 */
package com.quatadex.agent.kb

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.data.db.entity.KbFileEntity
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class KbIndexer(
    private val workspace: Workspace,
    private val indexStore: KbIndexStore,
    private val tokenizer: KbTokenizer = DefaultKbTokenizer(),
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val clock: Clock = SystemWallClock,
) {
    /**
     * The kotlinx Mutex is not reentrant, so calling indexTextFile from inside a locked block here
     * would suspend forever.
     */
    private val indexMutex = Mutex()

    /**
     * The default hash covers the UTF-8 bytes of content; if the file on disk has exactly those
     * bytes, a later reconcile sees the same hash and skips it.
     */
    suspend fun indexTextFile(
        relativePath: String,
        content: String,
        sha256: String = sha256Hex(content.toByteArray(Charsets.UTF_8)),
        updatedAt: Long = clock.nowMillis(),
    ): KbFileEntity = withContext(dispatchers.io) {
        indexMutex.withLock {
            // Empty segments are dropped, so "/notes/a.md" and "notes/a.md" give the same top
            // directory; a path with no segments gives "".
            val topDir = relativePath.split('/').filter { it.isNotEmpty() }.firstOrNull().orEmpty()
            val category = PathPolicy.categoryCodeForTopDir(topDir)
            val clientId = PathPolicy.ownerClientIdForRelativePath(relativePath)
            val title = extractTitle(relativePath, content)

            // Only the first chunk carries the title in its index input.
            val chunks = chunkText(content).mapIndexed { index, chunk ->
                val indexInput = if (index == 0) "$title\n$chunk" else chunk
                chunk to tokenizer.tokenizeForIndex(indexInput)
            }

            indexStore.replaceFileAndIndex(
                relativePath = relativePath,
                category = category,
                clientId = clientId,
                title = title,
                sha256 = sha256,
                updatedAt = updatedAt,
                chunksWithTokens = chunks,
            )
        }
    }

    suspend fun reconcileWithDisk(): KbReconcileStats = withContext(dispatchers.io) {
        indexMutex.withLock {
            workspace.ensureInitialized()
            // Canonical root so the prefix checks in isSameOrChild compare against resolved child
            // paths.
            val root = workspace.rootDir.canonicalFile
            val diskFiles = collectIndexableDiskFiles(root)
            val indexedFiles = indexStore.listAllFiles().associateBy { it.relativePath }
            // Every disk path is recorded, unchanged ones included, so the deletion pass below
            // keeps them.
            val seenPaths = LinkedHashSet<String>(diskFiles.size)

            var indexedCount = 0
            var removedCount = 0
            var skippedCount = 0

            for (entry in diskFiles) {
                seenPaths.add(entry.relativePath)
                // The whole file is read into memory, binary files too, because the hash covers
                // all bytes.
                val bytes = entry.file.readBytes()
                val sha256 = sha256Hex(bytes)
                val existing = indexedFiles[entry.relativePath]
                // Only the hash decides; if the content is the same, a changed category or client
                // id is not rewritten.
                if (existing != null && existing.sha256 == sha256) {
                    skippedCount += 1
                    continue
                }
                val isText = isTextFile(entry.file.name)
                // Non-text files are indexed by their file name alone.
                val content = if (isText) String(bytes, Charsets.UTF_8) else "" + entry.file.name
                val title = if (isText) extractTitle(entry.relativePath, content) else entry.file.name
                // A blank text file yields no chunks, so the title becomes the only chunk; every
                // disk file therefore gets at least one indexed chunk.
                val chunks = chunkText(content).ifEmpty { listOf(title) }.mapIndexed { index, chunk ->
                    val indexInput = if (index == 0) "$title\n$chunk" else chunk
                    chunk to tokenizer.tokenizeForIndex(indexInput)
                }
                // lastModified returns 0 when the time is unknown, and then the current clock time
                // is used.
                val mtime = entry.file.lastModified().takeIf { it > 0L } ?: clock.nowMillis()
                indexStore.replaceFileAndIndex(
                    relativePath = entry.relativePath,
                    category = entry.category,
                    clientId = entry.clientId,
                    title = title,
                    sha256 = sha256,
                    updatedAt = mtime,
                    chunksWithTokens = chunks,
                )
                indexedCount += 1
            }

            // Runs after the loop, so seenPaths is complete; any stored path not found on disk is
            // deleted.
            indexedFiles.forEach { (relativePath, file) ->
                if (!seenPaths.contains(relativePath)) {
                    indexStore.deleteFileAndIndex(file.id)
                    removedCount += 1
                }
            }

            KbReconcileStats(
                indexedOrUpdated = indexedCount,
                deleted = removedCount,
                unchanged = skippedCount,
            )
        }
    }

    /**
     * Normalizes CRLF, splits on blank lines, and packs paragraphs greedily with "\n\n" between
     * them. Example: 300 + 2 + 298 = 600 fits in one chunk; a third paragraph of 299 would make
     * 601 and starts a new chunk.
     */
    internal fun chunkText(text: String): List<String> {
        val normalized = text.replace("\r\n", "\n").trim()
        if (normalized.isEmpty()) return emptyList()

        val paragraphs = normalized.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }
        val chunks = mutableListOf<String>()
        val current = StringBuilder()

        fun flushCurrent() {
            if (current.isNotEmpty()) {
                chunks += current.toString().trim()
                current.setLength(0)
            }
        }

        for (paragraph in paragraphs) {
            if (paragraph.length > MAX_CHUNK_CHARS) {
                // The pending chunk is flushed first so chunk order follows the text order.
                flushCurrent()
                splitOversizedParagraph(paragraph, chunks)
                continue
            }

            if (current.isEmpty()) {
                current.append(paragraph)
                continue
            }

            val nextSize = current.length + 2 + paragraph.length
            if (nextSize <= MAX_CHUNK_CHARS) {
                current.append("\n\n").append(paragraph)
            } else {
                flushCurrent()
                current.append(paragraph)
            }
        }
        flushCurrent()
        return chunks
    }

    /**
     * Cuts windows of up to MAX_CHUNK_CHARS and searches back for a break character, cutting just
     * after it. Example, 1000 chars with '.' at index 449: end=600, the scan stops at i=450,
     * giving chunk 0..450; then end reaches the length, so 450..1000 is the last chunk.
     */
    private fun splitOversizedParagraph(paragraph: String, out: MutableList<String>) {
        var start = 0
        while (start < paragraph.length) {
            val end = minOf(start + MAX_CHUNK_CHARS, paragraph.length)
            val splitEnd = if (end >= paragraph.length) {
                end
            } else {
                // Breaks earlier than half a window (300 chars) are ignored, so no chunk is cut to
                // a tiny size.
                val minBreakPos = minOf(start + MAX_CHUNK_CHARS / 2, end)
                var cutAt = end
                for (i in end downTo minBreakPos) {
                    val ch = paragraph[i - 1]
                    if (ch == '\n' || ch == '.' || ch == '。' || ch == ';' || ch == '！' || ch == '？') {
                        cutAt = i
                        break
                    }
                }
                cutAt
            }

            val chunk = paragraph.substring(start, splitEnd).trim()
            if (chunk.isNotEmpty()) {
                out += chunk
            }
            // With these bounds splitEnd is always past start; the fallback to end still ensures
            // the loop moves forward.
            start = if (splitEnd > start) splitEnd else end
        }
    }

    /**
     * Only PRESET_DIRS are scanned; a top directory that is a symlink or resolves outside the root
     * is skipped. Sorting gives a fixed processing order.
     */
    private fun collectIndexableDiskFiles(canonicalRoot: File): List<DiskEntry> {
        val out = mutableListOf<DiskEntry>()
        for (topDirName in PathPolicy.PRESET_DIRS) {
            val topDir = File(canonicalRoot, topDirName)
            if (!topDir.isDirectory) continue
            if (Files.isSymbolicLink(topDir.toPath())) continue
            val canonicalTop = topDir.canonicalFile
            if (!isSameOrChild(canonicalRoot, canonicalTop)) continue
            walkDirectory(
                canonicalRoot = canonicalRoot,
                currentDir = topDir,
                topDirName = topDirName,
                out = out,
            )
        }
        return out.sortedBy { it.relativePath }
    }

    private fun walkDirectory(
        canonicalRoot: File,
        currentDir: File,
        topDirName: String,
        out: MutableList<DiskEntry>,
    ) {
        // A null from listFiles, such as for an unreadable directory, is treated as no children.
        val children = currentDir.listFiles()?.sortedBy { it.name }.orEmpty()
        for (child in children) {
            if (child.name.startsWith(".")) continue
            if (child.name.endsWith(".tmp")) continue
            // Symlinks are never followed, and the canonical check below drops anything that
            // resolves outside the root.
            if (Files.isSymbolicLink(child.toPath())) continue
            val canonicalChild = child.canonicalFile
            if (!isSameOrChild(canonicalRoot, canonicalChild)) continue
            if (child.isDirectory) {
                walkDirectory(canonicalRoot, canonicalChild, topDirName, out)
                continue
            }
            if (!child.isFile) continue
            val relativePath = toNormalizedRelativePath(canonicalRoot, canonicalChild) ?: continue
            val clientId = PathPolicy.ownerClientIdForRelativePath(relativePath)
            // Files under the client-profiles directory are indexed only when PathPolicy can find
            // an owner client id for them.
            if (topDirName == PathPolicy.DIR_CLIENT_PROFILES && clientId == null) continue
            out += DiskEntry(
                file = canonicalChild,
                relativePath = relativePath,
                category = PathPolicy.categoryCodeForTopDir(topDirName),
                clientId = clientId,
            )
        }
    }

    /**
     * Returns a path with '/' separators, relative to the root, or null when the file does not lie
     * strictly under the root.
     */
    private fun toNormalizedRelativePath(canonicalRoot: File, canonicalFile: File): String? {
        val rootPath = canonicalRoot.path.trimEnd(File.separatorChar)
        val filePath = canonicalFile.path
        if (!filePath.startsWith(rootPath + File.separatorChar)) return null
        val relativePath = filePath.substring(rootPath.length + 1)
        return relativePath.replace(File.separatorChar, '/')
    }

    private fun isSameOrChild(root: File, candidate: File): Boolean {
        val rootPath = root.path.trimEnd(File.separatorChar)
        val candidatePath = candidate.path.trimEnd(File.separatorChar)
        // The appended separator stops "/kb2" from matching root "/kb".
        return candidatePath == rootPath || candidatePath.startsWith(rootPath + File.separatorChar)
    }

    /**
     * Takes the first trimmed line starting with '#' and strips the leading hashes, capped at 120
     * chars. If that heading is blank, the file name without its last extension is used and later
     * headings are not checked: "notes/plan.v2.md" gives "plan.v2", and "README" stays as it is.
     */
    internal fun extractTitle(relativePath: String, content: String): String {
        val firstMarkdownTitle = content.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("#") }
            ?.trimStart('#')
            ?.trim()
        if (!firstMarkdownTitle.isNullOrBlank()) return firstMarkdownTitle.take(120)
        return relativePath.substringAfterLast('/').substringBeforeLast('.', relativePath.substringAfterLast('/'))
    }

    private data class DiskEntry(
        val file: File,
        val relativePath: String,
        val category: String,
        val clientId: Long?,
    )

    companion object {
        /**
         * Counted in UTF-16 chars, as String.length counts them.
         */
        const val MAX_CHUNK_CHARS: Int = 600

        private val TEXT_EXTENSIONS: Set<String> = setOf(
            "md", "markdown", "txt", "csv", "tsv", "json", "yaml", "yml", "log",
        )

        fun isTextFile(fileName: String): Boolean {
            // Case-insensitive; a name with no dot gives "" and is not text.
            val ext = fileName.substringAfterLast('.', "").lowercase()
            return ext in TEXT_EXTENSIONS
        }

        fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Gives 64 lowercase hex characters, the same form as the sha256 values stored for
            // comparison.
            return digest.joinToString("") { byte -> "%02x".format(byte) }
        }
    }
}
