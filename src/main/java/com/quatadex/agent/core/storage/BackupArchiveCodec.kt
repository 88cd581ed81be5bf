/*
 * Packs a database snapshot plus a workspace directory and optional extra directories into a ZIP
 * that carries a JSON manifest, and later unpacks such a ZIP into a staging directory and checks
 * it against that manifest. On the write side, collectRelativeFiles gathers files, computeSha256
 * hashes them into a BackupManifest, and the archive is written to a temp file that is then moved
 * over the target. On the read side, each entry name goes through validateAndResolveZipPath and is
 * counted against entry and byte caps; only after every entry is on disk is the manifest parsed
 * and compared with the database file, the workspace totals and, for format 2, the full file list.
 * The writer's entry names (manifest, "workspace/", "db/quatadex.db") are the ones the reader's
 * whitelist accepts.
 */
package com.quatadex.agent.core.storage

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json

/**
 * 备份包（ZIP）的打包与原子解压校验组件（纯 JVM 无 Android 依赖）。
 *
 * 安全约束：
 * 1. **打包阶段**：write 到临时文件 `.tmp`，成功后用 `ATOMIC_MOVE` + `REPLACE_EXISTING` 原子重命名，
 *    保证写入过程停电/崩溃时旧备份绝不被半截损坏覆盖。
 * 2. **解压防护**：
 *    - 防 Zip Slip：严禁 `..`、盘符 `:`、绝对路径 `/` `\`。
 *    - 防 Canonical Path 逃出解压根。
 *    - 防 ZipBomb：`maxEntries=65536`、`maxTotalBytes` 默认 2GB。
 *    - 防符号链接绕过：打包阶段跳过所有 symlink。
 * 3. **格式校验与文件完整性校验**：严格验证 `formatVersion`（目前为 1 或 2）和受支持的 `schemaVersion`；
 *    若 formatVersion 为 2，`files` 清单必须与实际解压文件逐一对齐且大小与 SHA-256 一致；
 *    `db/quatadex.db`、`backup_manifest.json` 基础规范及 `workspace/` 文件数与总字节数强制一致校验。
 */
object BackupArchiveCodec {
    /**
     * ignoreUnknownKeys lets a manifest with extra fields still decode; encodeDefaults makes
     * fields left at their defaults appear in the written manifest.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    /**
     * Kept as Long because 2 * 1024^3 = 2147483648 is one more than Int.MAX_VALUE.
     */
    const val DEFAULT_MAX_EXTRACT_BYTES: Long = 2L * 1024 * 1024 * 1024

    /** ZIP 单包最大条目数（防该类炸弹攻击）。 */
    const val MAX_ENTRIES: Int = 65536

    /** backup_manifest.json 的大小上限（8 MB），防 OOM。 */
    private const val MAX_MANIFEST_BYTES = 8 * 1024 * 1024

    /**
     * 收集目录下的普通文件及其相对路径，按相对路径排序。
     * 跳过任何符号链接（包括指向文件/目录的链接）以及 `.tmp`、`.part` 文件。
     */
    internal fun collectRelativeFiles(rootDir: File): List<Pair<File, String>> {
        // A missing or non-directory root yields no files, so an absent workspace produces an
        // archive with zero workspace entries.
        if (!rootDir.exists() || !rootDir.isDirectory) return emptyList()
        val rootPath = rootDir.toPath()
        // onEnter returning false stops descent into symlinked directories, and onFail rethrows,
        // so an unreadable directory aborts the backup instead of silently dropping files.
        return rootDir
            .walkTopDown()
            .onEnter { !Files.isSymbolicLink(it.toPath()) }
            .onFail { _, e -> throw e }
            .filter { file ->
                file.isFile &&
                    !Files.isSymbolicLink(file.toPath()) &&
                    !file.name.endsWith(".tmp") &&
                    !file.name.endsWith(".part")
            }
            .map { file ->
                val relativePath = rootPath.relativize(file.toPath()).toString().replace('\\', '/')
                // Separators are forced to '/' so that archive paths match on every platform, e.g.
                // "notes/a.md".
                file to relativePath
            }
            .sortedBy { it.second }
            .toList()
    }

    /** 计算文件的 SHA-256 摘要字符串。 */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    internal fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var read: Int
            // read returns -1 only at end of stream; a 0-byte read just loops again.
            while (input.read(buffer).also { read = it } >= 0) {
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string for a 32-byte
        // digest.
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * 打包并进行原子写入。
     */
    fun writeBackupArchive(
        dbSnapshotFile: File,
        workspaceDir: File,
        targetZipFile: File,
        schemaVersion: Int,
        createdAtMillis: Long,
        appVersionName: String,
        extraRoots: List<File> = emptyList(),
        sourceRoot: String = "",
        unavailableFiles: List<String> = emptyList(),
        maxTotalBytes: Long = DEFAULT_MAX_EXTRACT_BYTES,
        backupScope: BackupScope = BackupScope.FULL,
    ): BackupManifest {
        // An empty snapshot is rejected up front, matching the restore side, which refuses a
        // zero-length database file.
        require(dbSnapshotFile.isFile && dbSnapshotFile.length() > 0L) { "数据库快照不存在或为空" }
        // The parent directory is needed so the temp file can be created next to the target.
        val targetDir = requireNotNull(targetZipFile.absoluteFile.parentFile)
        targetDir.mkdirs()

        val allFiles = mutableMapOf<String, File>()
        val rootsToScan = listOf(workspaceDir to "workspace") + extraRoots.map { it to it.name }
        rootsToScan.forEach { (root, prefix) ->
            collectRelativeFiles(root).forEach { (file, relPath) ->
                allFiles["$prefix/$relPath"] = file
            }
        }
        // The 3 counts the manifest entry, the "workspace/" directory entry and the database entry
        // that are written besides the collected files.
        if (allFiles.size + 3 > MAX_ENTRIES) {
            throw BackupCapacityExceededException("备份文件数超限")
        }

        // Sizes are read here and reused both in the manifest and in the total-size check below.
        val fileEntries = allFiles.map { (path, file) -> BackupFileEntry(path, file.length(), computeSha256(file)) }
        val workspaceEntries = fileEntries.filter { it.path.startsWith("workspace/") }
        val manifest = BackupManifest(
            schemaVersion = schemaVersion,
            createdAtMillis = createdAtMillis,
            appVersionName = appVersionName,
            dbSizeBytes = dbSnapshotFile.length(),
            dbSha256 = computeSha256(dbSnapshotFile),
            workspaceFileCount = workspaceEntries.size,
            workspaceTotalBytes = workspaceEntries.sumOf { it.size },
            files = fileEntries,
            sourceRoot = sourceRoot,
            unavailableFiles = unavailableFiles,
            backupScope = backupScope,
        )
        val manifestBytes = json.encodeToString(BackupManifest.serializer(), manifest).toByteArray(Charsets.UTF_8)
        // The same bytes are counted on restore, where only decompressed file contents add to the
        // total, so an archive that passes here also fits the default extract limit.
        val totalBytes = manifestBytes.size.toLong() + manifest.dbSizeBytes + fileEntries.sumOf { it.size }
        if (manifestBytes.size > MAX_MANIFEST_BYTES || totalBytes > maxTotalBytes) {
            throw BackupCapacityExceededException("备份超过本版本可恢复的体积上限")
        }

        // The temp file sits in the target's own directory so the later ATOMIC_MOVE stays on one
        // file system, which that option requires.
        val tmpFile = File.createTempFile(".backup-", ".tmp", targetDir)
        try {
            // Closing zipOut also closes bufferedOut and fileOut; the explicit flushes and sync
            // run first so the bytes are on disk before the rename.
            FileOutputStream(tmpFile).use { fileOut ->
                val bufferedOut = BufferedOutputStream(fileOut)
                ZipOutputStream(bufferedOut).use { zipOut ->
                    zipOut.putNextEntry(ZipEntry("backup_manifest.json"))
                    zipOut.write(manifestBytes)
                    zipOut.closeEntry()

                    zipOut.putNextEntry(ZipEntry("workspace/"))
                    zipOut.closeEntry()

                    // The linked map puts the database entry first, followed by the collected
                    // files in insertion order.
                    val allStreams = linkedMapOf("db/quatadex.db" to dbSnapshotFile)
                    allStreams.putAll(allFiles)
                    allStreams.forEach { (entryPath, file) ->
                        zipOut.putNextEntry(ZipEntry(entryPath))
                        file.inputStream().use { it.copyTo(zipOut) }
                        zipOut.closeEntry()
                    }
                    zipOut.finish()
                    zipOut.flush()
                    bufferedOut.flush()
                    fileOut.fd.sync()
                }
            }
            // If the move fails, the finally block removes the temp file; after a successful move
            // the temp path no longer exists and nothing is deleted.
            Files.move(tmpFile.toPath(), targetZipFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            return manifest
        } finally {
            if (tmpFile.exists()) tmpFile.delete()
        }
    }

    /**
     * Result of a successful extraction: the parsed manifest and the verified locations of the
     * database and workspace inside the staging directory.
     */
    data class StagedArchive(
        val manifest: BackupManifest,
        val stagedDbFile: File,
        val stagedWorkspaceDir: File,
    )

    /**
     * 将备份流解压到临时恢复目录并进行安全校验。
     */
    fun extractAndValidate(
        zipInputStream: InputStream,
        stagingRestoreDir: File,
        maxSupportedSchemaVersion: Int = 1,
        maxTotalBytes: Long = DEFAULT_MAX_EXTRACT_BYTES,
    ): StagedArchive {
        /**
         * Clearing the staging directory first keeps leftovers from an earlier attempt from being
         * read as part of this archive.
         */
        if (stagingRestoreDir.exists()) stagingRestoreDir.deleteRecursively()
        if (!stagingRestoreDir.mkdirs() && !stagingRestoreDir.isDirectory) {
            throw IOException("无法创建恢复临时目录: ${stagingRestoreDir.path}")
        }

        val safeRoot = stagingRestoreDir.canonicalFile
        /**
         * The trailing separator stops a sibling such as "restore2" from passing a prefix check
         * against "restore".
         */
        val safeRootPrefix = safeRoot.path + File.separator
        val writtenEntryPaths = linkedSetOf<String>()
        val extractedFilePaths = linkedSetOf<String>()
        var fileCount = 0
        var advertisedTotal = 0L
        ZipInputStream(zipInputStream.buffered()).use { zipIn ->
            while (true) {
                val entry = zipIn.nextEntry ?: break
                val outFile = validateAndResolveZipPath(entry.name, safeRoot, safeRootPrefix)
                // Canonicalisation drops trailing slashes, so the directory entry "workspace/"
                // becomes "workspace", which is why bare directory names appear in the whitelist
                // below.
                val relativeEntryPath = outFile.relativeTo(safeRoot).invariantSeparatorsPath
                // An empty path means the entry resolved to the root itself; add returning false
                // rejects two entries that resolve to the same file, e.g. "a/b" and "a\\b".
                require(relativeEntryPath.isNotEmpty() && writtenEntryPaths.add(relativeEntryPath)) {
                    "备份存在重复或无效条目"
                }
                require(
                    listOf("backup_manifest.json", "db", "db/quatadex.db", "workspace", "inbox_media", "exports")
                        .contains(relativeEntryPath) ||
                        listOf("workspace/", "inbox_media/", "exports/").any { relativeEntryPath.startsWith(it) },
                ) { "备份包含未知文件" }
                // Directory entries count toward the cap as well as files.
                fileCount++
                require(fileCount <= MAX_ENTRIES) { "备份文件数超限" }

                if (!entry.isDirectory) extractedFilePaths.add(relativeEntryPath)
                if (!entry.isDirectory && !entry.name.endsWith('/')) {
                    val parentDir = outFile.parentFile
                    if (parentDir != null && !parentDir.exists()) {
                        if (!parentDir.mkdirs()) {
                            throw IOException("${entry.name}")
                        }
                    }
                    outFile.outputStream().use { out ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var read: Int
                        while (zipIn.read(buffer).also { read = it } >= 0) {
                            // The total counts bytes actually decompressed across all entries, not
                            // the sizes declared in entry headers.
                            advertisedTotal += read
                            if (advertisedTotal > maxTotalBytes) {
                                throw IOException("\u5907\u4efd\u5305\u89e3\u538b\u4f53\u79ef\u8d85\u8fc7\u5b89\u5168\u4e0a\u9650")
                            }
                            // The manifest is capped while it streams, so an oversized manifest
                            // stops before it is fully written or later read into memory.
                            if (relativeEntryPath == "backup_manifest.json" &&
                                out.channel.position() + read > MAX_MANIFEST_BYTES
                            ) throw IOException("备份清单过大")
                            out.write(buffer, 0, read)
                        }
                        out.fd.sync()
                    }
                } else {
                    if (!outFile.exists()) {
                        if (!outFile.mkdirs()) {
                            throw IOException("无法创建解压目录: ${entry.name}")
                        }
                    }
                }
                zipIn.closeEntry()
            }
        }

        /**
         * Reached only when the archive held no entries at all.
         */
        if (fileCount == 0) throw IllegalArgumentException("备份压缩包为空或格式无效")

        // 1. 必须具备 backup_manifest.json
        val manifestFile = File(safeRoot, "backup_manifest.json")
        if (!manifestFile.isFile) throw IllegalArgumentException("备份包缺少 backup_manifest.json")

        val manifest = try {
            // Any parse or deserialisation error is rethrown as IllegalArgumentException, so
            // callers see one exception type for a bad manifest.
            json.decodeFromString(BackupManifest.serializer(), manifestFile.readText(Charsets.UTF_8))
        } catch (e: Throwable) {
            throw IllegalArgumentException("${e.message}", e)
        }

        // 2. 校验 Schema 版本和格式
        if (manifest.schemaVersion <= 0 || manifest.schemaVersion > maxSupportedSchemaVersion) {
            // The accepted range is 1..maxSupportedSchemaVersion; with the default of 1, a backup
            // at schema 2 is refused.
            throw IllegalArgumentException("不支持的数据库版本 v${manifest.schemaVersion}（当前应用最高支持 v$maxSupportedSchemaVersion")
        }
        if (manifest.formatVersion !in 1..2 || manifest.dbEntryPath != "db/quatadex.db") {
            throw IllegalArgumentException("不支持的备份格式或数据库路径")
        }

        // 3. 校验数据库文件大小与 SHA-256
        val dbFile = validateAndResolveZipPath(manifest.dbEntryPath, safeRoot, safeRootPrefix)
        /**
         * The database path comes from the manifest, so it is resolved through the same path
         * checks as any entry.
         */
        if (!dbFile.isFile || dbFile.length() == 0L) throw IllegalArgumentException("备份包缺少有效的数据库文件")
        if (dbFile.length() != manifest.dbSizeBytes) {
            throw IllegalArgumentException("备份数据库大小校验不一致，文件可能已损坏")
        }
        /**
         * Compared case-insensitively against the stored digest; computeSha256 itself always
         * yields lowercase.
         */
        if (!computeSha256(dbFile).equals(manifest.dbSha256, ignoreCase = true)) {
            throw IllegalArgumentException("备份数据库 SHA-256 校验不一致，文件可能已损坏")
        }

        // 4. 全量资料与 ZIP 条目强一致性校验
        val wsDir = File(safeRoot, "workspace/")
        val wsEntries = extractedFilePaths.filter { it.startsWith("workspace/") }
        /**
         * The writer always emits a "workspace/" entry, so the directory exists even when the
         * workspace had no files, e.g. count 0 and total 0.
         */
        if (!wsDir.isDirectory || wsEntries.size != manifest.workspaceFileCount ||
            wsEntries.sumOf { File(safeRoot, it).length() } != manifest.workspaceTotalBytes) {
            throw IllegalArgumentException("备份资料目录文件数或大小不一致")
        }
        /**
         * What remains are the workspace, inbox_media and exports files, e.g. {"workspace/a.txt",
         * "exports/x.csv"}.
         */
        val allowedPaths = extractedFilePaths - setOf("db/quatadex.db", "backup_manifest.json")
        if (manifest.formatVersion == 2) {
            val declared = manifest.files.map { it.path }.toSet()
            // Comparing the list size as well as the set catches a manifest that names the same
            // path twice.
            if (manifest.files.size != allowedPaths.size || declared != allowedPaths) {
                throw IllegalArgumentException("备份文件清单不完整")
            }
            manifest.files.forEach { entry ->
                val file = File(safeRoot, entry.path)
                // Each declared file must match both its byte length and its hash, so a file whose
                // contents changed but kept its size still fails.
                require(file.length() == entry.size && computeSha256(file) == entry.sha256) {
                    "${entry.path}"
                }
            }
        } else {
            // Format 1 allows only workspace files besides the database and manifest; inbox_media
            // and exports content is accepted only under format 2.
            allowedPaths.forEach { path ->
                require(path.startsWith("workspace/")) { "备份包含未知文件" }
            }
        }

        return StagedArchive(manifest, dbFile, wsDir)
    }

    /**
     * Rejects unsafe entry names and returns the canonical file they resolve to, which is either
     * the root or lies under it.
     */
    @Throws(IOException::class)
    internal fun validateAndResolveZipPath(
        rawEntryName: String,
        canonicalRoot: File,
        canonicalRootPrefix: String,
    ): File {
        // NUL, a leading "/" or "\\" and blank names are refused before any file path is built
        // from the name.
        if (rawEntryName.isBlank() || rawEntryName.contains('\u0000') || rawEntryName.startsWith("/") || rawEntryName.startsWith("\\")) {
            throw SecurityException("$rawEntryName")
        }
        val normalizedSep = rawEntryName.replace('\\', '/')
        val segments = normalizedSep.split('/')
        for (segment in segments) {
            // Checking each segment rejects "a/../b" and drive forms like "C:x", while names such
            // as "a..b" still pass.
            if (segment == ".." || segment.contains(':')) {
                throw SecurityException("$rawEntryName")
            }
        }
        val resolved = File(canonicalRoot, normalizedSep).canonicalFile
        // This catches names that escape only after canonicalisation, e.g. through a symlink
        // already inside the staging directory.
        if (resolved != canonicalRoot && !resolved.path.startsWith(canonicalRootPrefix)) {
            throw SecurityException("$rawEntryName")
        }
        return resolved
    }
}
