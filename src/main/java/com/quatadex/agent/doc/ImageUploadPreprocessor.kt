/*
 * Decodes twice: first only the bounds, to choose a power-of-two sample size, then the pixels. It
 * then scales to the exact size and lowers JPEG quality until the bytes fit.
 */
package com.quatadex.agent.doc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File

/** Scales an image file down to [maxEdge] pixels on its longer side and encodes it as JPEG within [maxBytes]. */
object ImageUploadPreprocessor {
    fun preprocessFile(file: File, maxEdge: Int, maxBytes: Int): PreprocessedImage {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
        var sampleSize = 1
        // Doubles while halving again still leaves the long edge at least maxEdge: 4000 px with
        // maxEdge 1000 goes to 2, then 4, and stops before 8, decoding at about 1000 px.
        while (maxEdge > 0 && longEdge / (sampleSize * 2) >= maxEdge) sampleSize *= 2
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val source = BitmapFactory.decodeFile(file.path, decodeOptions) ?: error("无法解码图片：${file.name}")
        val scale = minOf(1f, maxEdge.toFloat() / maxOf(source.width, source.height))
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true)
        } else {
            source
        }
        // Tries quality 90, 75, 60, 45, 30 and 15; after 15 the loop ends, so the result can still
        // exceed maxBytes.
        var quality = 90
        var bytes: ByteArray
        do {
            bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
            quality -= 15
        } while (bytes.size > maxBytes && quality > 0)
        return PreprocessedImage(bytes, "image/jpeg", bitmap.width, bitmap.height)
    }
}
