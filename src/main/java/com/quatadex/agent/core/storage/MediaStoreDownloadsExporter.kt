/*
 * Copies a zip file into the shared Downloads collection through MediaStore and trims older copies
 * there. Export inserts a pending row, streams the file into it, then clears the pending flag. If
 * any step fails, it deletes the row and rethrows, so the outer runCatching returns a failed
 * Result. Pruning queries matching rows newest first, keeps the first keepLatest and deletes the
 * rest, counting only successful deletes; any error yields 0.
 */
package com.quatadex.agent.core.storage

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException

class MediaStoreDownloadsExporter(private val context: Context) : PublicDownloadExporter {
    override fun exportZipToDownloads(sourceZip: File, displayFileName: String): Result<String> = runCatching {
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        // This path is written into the row and also returned as
        // "<relativePath>/<displayFileName>" once the export succeeds.
        val relativePath = Environment.DIRECTORY_DOWNLOADS + "/DreamFlutterMobile/备份"
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, displayFileName)
            put(MediaStore.Downloads.MIME_TYPE, "application/zip")
            put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
            // IS_PENDING set to 1 keeps the item hidden from other apps while bytes are written;
            // it is cleared only after the copy completes.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // insert returns null when the provider cannot create the row, which becomes an
        // IOException and so a failed Result.
        val uri = resolver.insert(collection, values)
            ?: throw IOException("无法在公共下载目录创建备份文件")
        // The inner runCatching catches write and publish failures so the half-created row can be
        // removed before the error goes on.
        runCatching {
            resolver.openOutputStream(uri)?.use { output ->
                sourceZip.inputStream().use { input -> input.copyTo(output) }
                output.flush()
            } ?: throw IOException("无法打开公共下载目录写入流")
            // Clearing IS_PENDING publishes the file; the update must report exactly one row,
            // otherwise check throws and the row is deleted.
            ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                .let { done ->
                    check(resolver.update(uri, done, null, null) == 1) { "公共备份未能发布" }
                }
        }.getOrElse { exception ->
            runCatching { resolver.delete(uri, null, null) }
            // The cleanup delete is wrapped separately so a failing delete cannot replace this
            // original exception.
            throw exception
        }
        "$relativePath/$displayFileName"
    }

    override fun pruneOldPublicBackups(prefix: String, keepLatest: Int): Int =
        runCatching {
            // With a blank prefix the name pattern would be just "%.zip"; such calls and a
            // keepLatest below 1 delete nothing and return 0.
            if (prefix.isBlank() || keepLatest < 1) return@runCatching 0
            val resolver = context.contentResolver
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.DATE_ADDED,
            )
            val selection =
                "${MediaStore.Downloads.RELATIVE_PATH} LIKE ? AND ${MediaStore.Downloads.DISPLAY_NAME} LIKE ?"
            val args = arrayOf(
                "%DreamFlutterMobile/备份%",
                "$prefix%.zip",
            )
            val ids = mutableListOf<Long>()
            // Sorting by DATE_ADDED then _ID, both descending, puts the newest first and breaks
            // equal timestamps by the higher id.
            resolver.query(
                collection,
                projection,
                selection,
                args,
                "${MediaStore.Downloads.DATE_ADDED} DESC, ${MediaStore.Downloads._ID} DESC",
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                // With keepLatest = 2 and five matching rows, rows 3 to 5 have kept above 2, so
                // their ids are collected.
                var kept = 0
                while (cursor.moveToNext()) {
                    kept++
                    if (kept > keepLatest) ids += cursor.getLong(idColumn)
                }
            }
            // Deletes run after the cursor is closed; each one is guarded, and only deletes
            // reporting at least one row are counted.
            ids.count { id ->
                val uri = ContentUris.withAppendedId(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    id,
                )
                runCatching { resolver.delete(uri, null, null) }.getOrDefault(0) > 0
            }
        }.getOrDefault(0)
}
