/*
 * Rewrites the file paths stored in a staged copy of the app database and in the sketch history
 * JSON so that they point under the live data root. It serves both backup export and restore. Both
 * `export` and `restore` call `rewrite`. They differ in the root prefix to strip, whether cached
 * attachments may be copied in, and the core-only flag. `rewrite` resolves each stored path to a
 * file in the staged tree and checks its SHA-256 where one is recorded. It then stores the same
 * relative path under the live root. All database edits run in one transaction followed by
 * `VACUUM`, and only then is the history file rewritten. Hash or index mismatches throw and abort
 * the run, while unresolved paths are cleared and returned as warning labels.
 */
package com.quatadex.agent.core.storage

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** 导出时把低层引用边界重新定基；恢复时再绑定到目标安装 */
internal object BackupReferences {
    /**
     * Used twice: in the SQL `LIKE` prefilter and in the exact `type` check after parsing.
     */
    private const val CARD_TYPE_QUOTE_EXPORT = "quote_export_result"

    private const val CARD_TYPE_SKETCH_RESULT = "sketch_result"

    /**
     * A relative path is looked up in the staged tree only if its first segment is one of these
     * directories.
     */
    private val payloadDirs = listOf("workspace", "inbox_media", "exports")

    /**
     * When unresolved, `filePath` becomes an empty string and the other keys become `JsonNull`.
     */
    private val CARD_PATH_KEYS = listOf("filePath", "archivePath")

    /**
     * Only `sourceImagePath` is resolved as an attachment, so only it can be copied in from the
     * cache on export.
     */
    private val SKETCH_HISTORY_PATH_KEYS = listOf("resultFilePath", "archiveFilePath", "sourceImagePath")

    /** 返回不可恢复的媒体说明；致命错误会抛出并中止备份 */
    fun export(
        live: DataPaths,
        staged: DataPaths,
        cache: File?,
        coreOnly: Boolean = false,
        maxTotalBytes: Long = BackupArchiveCodec.DEFAULT_MAX_EXTRACT_BYTES,
    ): List<String> = rewrite(live, staged, live.rootDir.absolutePath, true, cache, coreOnly, maxTotalBytes)

    /**
     * Uses the manifest's recorded root so that paths written on the exporting install lose their
     * prefix. No cache dir is passed, so nothing is copied in.
     */
    fun restore(
        live: DataPaths,
        staged: DataPaths,
        manifest: BackupManifest,
    ): List<String> =
        rewrite(
            live,
            staged,
            manifest.sourceRoot,
            false,
            null,
            manifest.backupScope == BackupScope.CORE,
            BackupArchiveCodec.DEFAULT_MAX_EXTRACT_BYTES,
        )

    @Suppress("CyclomaticComplexMethod", "LongMethod", "LongParameterList", "NestedBlockDepth")
    private fun rewrite(
        live: DataPaths,
        staged: DataPaths,
        sourceRoot: String,
        exporting: Boolean,
        cacheDir: File?,
        coreOnly: Boolean,
        capacityLimitBytes: Long,
    ): List<String> {
        // A linked set keeps first-seen order and collapses repeats, so several unresolved keys in
        // one card yield a single "历史卡片 #id".
        val warnings = linkedSetOf<String>()
        val canonicalRoot = staged.rootDir.canonicalFile
        // Starts from the bytes already staged, so the capacity check covers the whole backup and
        // not only the copied attachments.
        var materializedBytes = staged.rootDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

        // 把记录中的路径映射到暂存目录中的文件；导出时可把缓存里的附件复制进备份，找不到则记入警告
        fun resolve(
            path: String?,
            label: String,
            attachment: Boolean,
        ): File? {
            if (path.isNullOrBlank()) return null
            var relative = path.replace('\\', '/')
            // Example: a source root of `C:\q\` becomes `C:/q/`, and `C:\q\workspace\a.txt` then
            // reduces to `workspace/a.txt`.
            val normalizedRoot = sourceRoot.replace('\\', '/').trimEnd('/') + "/"
            when {
                sourceRoot.isNotBlank() && relative.startsWith(normalizedRoot) -> {
                    relative = relative.removePrefix(normalizedRoot)
                }
                // Absolute, drive-lettered or foreign-rooted paths are salvaged only through the
                // "/quatadex_data/" marker. Otherwise they become empty and fail the
                // payload-dir check below.
                relative.startsWith("/") || ':' in relative || relative.substringBefore('/') !in payloadDirs -> {
                    relative =
                        if ("/quatadex_data/" in relative) relative.substringAfterLast("/quatadex_data/") else ""
                }
            }
            val topDir = relative.substringBefore('/')
            if (topDir in payloadDirs) {
                val parts = relative.split('/')
                // Rejects empty, `.` and `..` segments before any file is built from the path.
                if (parts.all { it.isNotBlank() && it != ".." && it != "." }) {
                    val file = File(staged.rootDir, relative)
                    // Comparing canonical paths means a symlinked segment that resolves elsewhere
                    // fails, and the row falls through to the cache branch or a warning.
                    if (file.isFile && file.canonicalFile == File(canonicalRoot, relative)) return file
                }
            }
            // The cache fallback applies only to attachment paths during a full export with a
            // cache dir.
            if (exporting && !coreOnly && attachment && cacheDir != null) {
                // Canonicalising resolves symlinks and `..` before the prefix test against the
                // three cache subdirectories.
                val source = File(path).canonicalFile
                val allowed =
                    listOf("chat_attachments", "sketch_camera", "sketch_gallery").any {
                        source.toPath().startsWith(File(cacheDir, it).canonicalFile.toPath())
                    }
                if (allowed && source.isFile) {
                    if (source.length() > capacityLimitBytes) {
                        throw BackupCapacityExceededException("附件超出备份上限")
                    }
                    val sha = BackupArchiveCodec.computeSha256(source)
                    // Keeps at most 10 letters or digits; a file with no extension produces a name
                    // ending in a bare dot.
                    val extension = source.extension.filter(Char::isLetterOrDigit).take(10)
                    // The name is derived from the content, so two rows with identical bytes share
                    // one copy, which is counted only once in `materializedBytes`.
                    val destination = File(staged.inboxMediaDir, "attachments/$sha.$extension")
                    if (!destination.isFile) {
                        materializedBytes += source.length()
                        if (materializedBytes > capacityLimitBytes) {
                            throw BackupCapacityExceededException("完整附件超过可恢复的备份容量")
                        }
                        destination.parentFile!!.mkdirs()
                        copySynced(source, destination)
                        // Re-hashing the written copy catches a source that changed while it was
                        // being copied.
                        if (BackupArchiveCodec.computeSha256(destination) != sha) {
                            error("附件在备份期间发生变化")
                        }
                    }
                    return destination
                }
            }
            warnings += label
            return null
        }
        // Example: `staged/inbox_media/a.jpg` becomes `<live root>/inbox_media/a.jpg`.
        fun rebound(file: File): String = File(live.rootDir, file.relativeTo(staged.rootDir).path).absolutePath

        SQLiteDatabase.openDatabase(staged.dbFile.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.rawQuery("PRAGMA journal_mode=DELETE", null).use { check(it.moveToFirst() && it.getString(0).equals("delete", true)) }
            // With `secure_delete` on, cleared rows and paths are overwritten rather than left in
            // free pages.
            db.rawQuery("PRAGMA secure_delete=ON", null).use { check(it.moveToFirst() && it.getInt(0) == 1) }
            db.beginTransaction()
            try {
                db.rawQuery("SELECT id,media_path,media_status,media_sha256 FROM inbox_items WHERE media_status!='none'", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(0)
                        val status = cursor.getString(2)
                        val file = resolve(cursor.getString(1), "收件 #$id", false)
                        if (file != null) {
                            val expectedSha256 = cursor.getString(3)
                            // A blank recorded hash skips verification, and any mismatch aborts
                            // the whole rewrite.
                            if (!expectedSha256.isNullOrBlank() &&
                                !BackupArchiveCodec.computeSha256(file).equals(expectedSha256, true)
                            ) {
                                error("收件 #$id 原件校验失败")
                            }
                            db.execSQL("UPDATE inbox_items SET media_path=? WHERE id=?", arrayOf(rebound(file), id))
                        } else if (status == "ready" || status == "pending") {
                            warnings += "收件 #$id（需重新转发原件）"
                            db.execSQL(
                                "UPDATE inbox_items SET media_path=NULL,media_status='expired' WHERE id=?",
                                arrayOf(id),
                            )
                        } else {
                            db.execSQL("UPDATE inbox_items SET media_path=NULL WHERE id=?", arrayOf(id))
                        }
                    }
                }
                // Runs on every export and restore; the rows removed from `ilink_state` are not
                // restored.
                db.execSQL("UPDATE inbox_items SET media_meta_json=NULL WHERE source='wechat_ilink' AND media_meta_json IS NOT NULL")
                db.execSQL("DELETE FROM ilink_state")
                db.rawQuery("SELECT id,path,sha256 FROM attachments", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(0)
                        val file = resolve(cursor.getString(1), "聊天附件 #$id", true)
                        val expectedSha256 = cursor.getString(2)
                        if (file != null && !expectedSha256.isNullOrBlank() &&
                            !BackupArchiveCodec.computeSha256(file).equals(expectedSha256, true)
                        ) {
                            error("聊天附件 #$id 内容不符")
                        }
                        // An unresolved attachment gets a placeholder path under the live
                        // `.unavailable` directory instead of `NULL`.
                        val boundPath =
                            file?.let(::rebound)
                                ?: File(live.inboxMediaDir, ".unavailable/attachment_$id").path
                        db.execSQL("UPDATE attachments SET path=? WHERE id=?", arrayOf(boundPath, id))
                    }
                }
                // Knowledge-base rows are only verified, not rewritten. A file that escapes the
                // workspace, is missing or fails its hash throws and rolls back every earlier
                // update.
                db.rawQuery("SELECT relative_path,sha256 FROM kb_files", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val relative = cursor.getString(0)
                        val file = File(staged.workspaceDir, relative).canonicalFile
                        val root = staged.workspaceDir.canonicalFile
                        if (!file.toPath().startsWith(root.toPath()) ||
                            !file.isFile ||
                            !BackupArchiveCodec.computeSha256(file).equals(cursor.getString(1), true)
                        ) {
                            error("资料库文件与数据库索引不一致，请先重建资料库：$relative")
                        }
                    }
                }
                // `LIKE` is only a coarse prefilter. Rows whose content does not parse to a JSON
                // object, or whose `type` differs, are skipped unchanged.
                db.rawQuery(
                    "SELECT id,content FROM messages WHERE role='tool' AND (content LIKE '%$CARD_TYPE_QUOTE_EXPORT%' OR content LIKE '%$CARD_TYPE_SKETCH_RESULT%')",
                    null,
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(0)
                        val payload =
                            runCatching {
                                Json.parseToJsonElement(cursor.getString(1))
                            }.getOrNull() as? JsonObject ?: continue
                        if ((payload["type"] as? JsonPrimitive)?.content !in
                            listOf(
                                CARD_TYPE_QUOTE_EXPORT,
                                CARD_TYPE_SKETCH_RESULT,
                            )
                        ) {
                            continue
                        }
                        val updated = payload.toMutableMap()
                        CARD_PATH_KEYS.forEach { key ->
                            val value = (payload[key] as? JsonPrimitive)?.contentOrNull ?: return@forEach
                            updated[key] =
                                resolve(value, "历史卡片 #$id", false)?.let { JsonPrimitive(rebound(it)) }
                                    ?: if (key == "filePath") JsonPrimitive("") else JsonNull
                        }
                        db.execSQL(
                            "UPDATE messages SET content=? WHERE id=?",
                            arrayOf(JsonObject(updated).toString(), id),
                        )
                    }
                }
                // Any exception before this line leaves the transaction unmarked, so
                // `endTransaction` rolls back all the updates.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // SQLite cannot run `VACUUM` inside a transaction, so it runs after commit and
            // compacts the file.
            db.execSQL("VACUUM")
        }
        val history = File(staged.exportsDir, "sketch_history.json")
        if (history.isFile) {
            // Throws `IllegalArgumentException` above 8 MiB, before the file is read into memory.
            require(history.length() <= 8 * 1024 * 1024)
            val updated =
                Json.parseToJsonElement(history.readText()).jsonArray.map { element ->
                    val updated = element.jsonObject.toMutableMap()
                    SKETCH_HISTORY_PATH_KEYS.forEach { key ->
                        val value = (updated[key] as? JsonPrimitive)?.contentOrNull ?: return@forEach
                        updated[key] =
                            resolve(value, "意向图记录 #${updated["id"]}", key == "sourceImagePath")
                                ?.let { JsonPrimitive(rebound(it)) }
                                ?: if (key == "resultFilePath") JsonPrimitive("") else JsonNull
                    }
                    JsonObject(updated)
                }
            // Overwrites the history file in place and syncs it to storage before returning.
            FileOutputStream(history).use { out ->
                out.write(JsonArray(updated).toString().toByteArray(Charsets.UTF_8))
                out.fd.sync()
            }
        }
        return warnings.toList()
    }

    /**
     * Fails with `IOException` when the destination's volume lacks space for the whole source.
     * Otherwise it copies the file and syncs it, so the later hash check reads flushed data.
     */
    internal fun copySynced(
        source: File,
        destination: File,
    ) {
        val requiredBytes = source.length()
        val availableBytes = destination.parentFile!!.usableSpace
        if (requiredBytes > availableBytes) {
            throw IOException("内部空间不足，无法暂存完整备份")
        }
        FileOutputStream(destination).use { out ->
            source.inputStream().use { input -> input.copyTo(out) }
            out.fd.sync()
        }
    }
}
