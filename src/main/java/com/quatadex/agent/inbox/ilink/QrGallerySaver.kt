/*
 * Uses the pending-entry pattern: inserts a hidden MediaStore row, streams the PNG into it, then
 * clears IS_PENDING so the image becomes visible. Every failure is returned as a failed Result
 * instead of being thrown.
 */
package com.quatadex.agent.inbox.ilink

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.IOException

/**
 * Saves the binding QR as a PNG into Pictures/DreamFlutterMobile through MediaStore.
 */
class QrGallerySaver(private val context: Context) {

    fun saveToPictures(bitmap: Bitmap, timestampMillis: Long): Result<Uri> = runCatching {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "wechat_bind_qr_$timestampMillis.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DreamFlutterMobile")
            // Keeps other apps from seeing a half-written file until the flag is cleared after the
            // write.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("无法在相册创建二维码图片")
        // A failed write deletes the unfinished entry before the failure is reported.
        runCatching {
            resolver.openOutputStream(uri)?.use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "二维码图片编码失败" }
            } ?: throw IOException("无法打开相册写入流")
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }.getOrElse { error ->
            runCatching { resolver.delete(uri, null, null) }
            // Rethrown so the outer runCatching reports it; a failure of the delete itself is
            // swallowed so this original cause survives.
            throw error
        }
        uri
    }
}
