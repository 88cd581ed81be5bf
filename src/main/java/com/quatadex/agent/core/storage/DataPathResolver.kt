/*
 * Checks raw path strings so that only files under the data root's workspace, inbox_media or
 * exports folders count as managed. It also stores incoming media there under a content-hash name.
 * toRelativePathOrNull applies the string rules, resolveManagedFile adds a canonical check against
 * the root, and resolveReadableFile falls back to a plain absolute file. persistMediaFile returns
 * an already managed source unchanged; otherwise it streams the file through persistMediaStream,
 * which writes a temp file, hashes it with SHA-256 and moves it to <hash>.<ext>.
 */
package com.quatadex.agent.core.storage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * 解析与校验托管数据路径（相对 [DataPaths.rootDir]）。
 */
object DataPathResolver {

    /**
     * Only these first segments are accepted, so db, backups, logs and staging paths are refused
     * even though they sit under the root.
     */
    private val ALLOWED_TOP_DIRS = setOf(
        DataPaths.SUBDIR_WORKSPACE,
        DataPaths.SUBDIR_INBOX_MEDIA,
        DataPaths.SUBDIR_EXPORTS
    )

    /** inbox_media 下允许的媒体子目录（不含路径分隔符） */
    const val SUBDIR_CHAT_ATTACHMENTS = "attachments"
    const val SUBDIR_SKETCH_REFS = "sketch_refs"

    /**
     * 将绝对路径规范为 rootDir 下的相对路径；非法返回 null。
     */
    fun toRelativePathOrNull(dataPaths: DataPaths, rawPath: String?): String? {
        val trimmed = rawPath?.trim().orEmpty()
        // Blank input or a NUL character yields null before any file-system call.
        if (trimmed.isEmpty() || '\u0000' in trimmed) return null

        val normalized = trimmed.replace('\\', '/')
        // Both the absolute and the canonical root are tried as prefixes, so a path written
        // through a differently spelled root still matches. The trailing slash stops a sibling
        // such as quatadex_data2 from matching.
        val rootPrefix = dataPaths.rootDir.absolutePath
            .replace('\\', '/')
            .trimEnd('/') + "/"
        val rootCanonical = runCatching {
            dataPaths.rootDir.canonicalPath.replace('\\', '/').trimEnd('/') + "/"
        }.getOrNull()

        val relative = when {
            normalized.startsWith(rootPrefix) -> normalized.removePrefix(rootPrefix)
            rootCanonical != null && normalized.startsWith(rootCanonical) ->
                normalized.removePrefix(rootCanonical)
            normalized.startsWith("/") || normalized.contains(':') -> {
                // 不属于当前 rootDir 的绝对路径，按 quatadex_data 后缀识别
                if (!normalized.contains("/${DataPaths.ROOT_DIR_NAME}/")) return null
                // For example, /other/files/quatadex_data/exports/a.csv becomes exports/a.csv; if
                // the name repeats, the last occurrence is used.
                normalized.substringAfterLast("/${DataPaths.ROOT_DIR_NAME}/")
            }
            else -> normalized
        }.trimStart('/')

        val segments = relative.split('/')
        // At least two segments are required, so a bare top folder such as exports is refused.
        if (segments.size < 2) return null
        if (segments.first() !in ALLOWED_TOP_DIRS) return null
        // Empty, '.' and '..' segments reject doubled slashes and directory traversal.
        if (segments.any { it.isBlank() || it == "." || it == ".." }) return null
        // A colon left in a relative path, such as one with a drive letter, is refused as well.
        if (relative.contains(':')) return null

        return relative
    }

    /**
     * Adds a canonical check on top of the string rules, so symlinks inside the allowed folders
     * cannot lead outside the root. It returns the non-canonical File under rootDir, and null if
     * either canonical lookup throws.
     */
    fun resolveManagedFile(dataPaths: DataPaths, rawPath: String?): File? {
        val relative = toRelativePathOrNull(dataPaths, rawPath) ?: return null
        val file = File(dataPaths.rootDir, relative)
        val rootCanonical = runCatching { dataPaths.rootDir.canonicalFile }.getOrNull() ?: return null
        val fileCanonical = runCatching { file.canonicalFile }.getOrNull() ?: return null
        val rootPath = rootCanonical.path + File.separator
        if (!fileCanonical.path.startsWith(rootPath)) return null
        return file
    }

    /**
     * 解析可读文件：优先托管相对路径，其次为可读的绝对路径。
     */
    fun resolveReadableFile(dataPaths: DataPaths, rawPath: String?): File? {
        val trimmed = rawPath?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // A managed path is returned only if it is an existing regular file. Otherwise any
        // existing absolute regular file is accepted as is, with no root check.
        resolveManagedFile(dataPaths, trimmed)?.let { managed ->
            if (managed.isFile) return managed
        }
        val legacy = File(trimmed)
        if (legacy.isAbsolute && legacy.isFile) return legacy
        return null
    }

    fun isInsideDirectory(rawPath: String?, directory: File?): Boolean {
        val trimmed = rawPath?.trim().orEmpty()
        if (trimmed.isEmpty() || directory == null) return false
        val path = runCatching { File(trimmed).canonicalFile.toPath() }.getOrNull() ?: return false
        val dirPath = runCatching { directory.canonicalFile.toPath() }.getOrNull() ?: return false
        // Path.startsWith compares whole name elements, so /x/exports2 is not inside /x/exports; a
        // relative rawPath is resolved against the working directory.
        return path.startsWith(dirPath)
    }

    /**
     * 将媒体文件流式落库到 `inbox_media/<subdir>/` 下，返回目标文件；
     * 已位于托管目录中的文件直接返回。
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun persistMediaFile(
        dataPaths: DataPaths,
        sourceFile: File,
        subdir: String = SUBDIR_CHAT_ATTACHMENTS,
        fallbackExt: String = "jpg"
    ): File {
        // A missing or empty source fails with IllegalArgumentException before anything is copied.
        require(sourceFile.isFile && sourceFile.length() > 0L) { "源文件不存在或为空：${sourceFile.name}" }
        resolveManagedFile(dataPaths, sourceFile.absolutePath)?.let { managed ->
            if (managed.isFile) return managed
        }
        val ext = sanitizeExtension(sourceFile.extension, fallbackExt)
        return sourceFile.inputStream().use { input ->
            persistMediaStream(dataPaths, input, ext, subdir)
        }
    }

    /**
     * 把任意输入流持久化到托管目录。
     * - 边读边写，使用固定大小的缓冲区；
     * - 按 SHA-256 摘要生成文件名；
     * - 先写到目标目录的临时文件，完成后 move 到目标；
     * - 失败时清理临时文件。
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun persistMediaStream(
        dataPaths: DataPaths,
        inputStream: InputStream,
        extension: String = "jpg",
        subdir: String = SUBDIR_CHAT_ATTACHMENTS
    ): File {
        dataPaths.ensureDirectories()
        val safeSubdir = subdir.trim().ifBlank { SUBDIR_CHAT_ATTACHMENTS }
        // The subdirectory must be a single name: sketch_refs passes, while ../x or a.b throws,
        // and a blank value falls back to attachments.
        if (safeSubdir.any { it == '/' || it == '\\' || it == '.' }) {
            throw IllegalArgumentException("无效的媒体子目录：$subdir")
        }
        val ext = sanitizeExtension(extension, "jpg")
        val targetDir = File(dataPaths.inboxMediaDir, safeSubdir)
        targetDir.mkdirs()

        // The temp file sits in the target folder, so the later move stays on one file system.
        val tmp = File.createTempFile(".media-", ".tmp", targetDir)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            FileOutputStream(tmp).use { out ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = inputStream.read(buffer)
                    // read returns -1 at end of stream; a 0 return also ends the loop.
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                    out.write(buffer, 0, read)
                    total += read
                }
                out.flush()
                // Forces the bytes to storage before the file is renamed into place.
                out.fd.sync()
            }
            if (total <= 0L) throw IOException("媒体内容为空")
            // Each byte becomes two lowercase hex digits, giving a 64-character name.
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            val target = File(targetDir, "$sha.$ext")
            // 同一内容已存在则直接复用，避免重复 rename
            if (target.isFile && target.length() == total) {
                return target
            }
            // 临时文件与目标位于同一目录，优先原子 move
            try {
                Files.move(
                    tmp.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (_: IOException) {
                // 不支持 ATOMIC_MOVE 时回退到普通 move
                Files.move(
                    tmp.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
            }
            return target
        } finally {
            // After a successful move, tmp no longer exists, so this only removes leftovers from
            // reuse or failure; delete errors are swallowed.
            if (tmp.exists()) runCatching { tmp.delete() }
        }
    }

    private fun sanitizeExtension(rawExt: String, fallback: String): String {
        // Keeps at most ten lowercase letters or digits, e.g. "Tar.GZ " gives "targz", and an
        // empty result takes the fallback.
        val clean = rawExt.trim().lowercase().filter { it.isLetterOrDigit() }.take(10)
        return clean.ifEmpty { fallback }
    }
}
