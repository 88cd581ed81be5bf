package com.quatadex.agent.doc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.quatadex.agent.core.common.AppError
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 上传前压缩图片：长边缩到 maxLongEdge 以内，JPEG 质量逐级下调直到不超过 maxBytes。
 */
object ImageUploadPreprocessor {

    private val QUALITY_STEPS = listOf(ImageSlicePlanner.JPEG_QUALITY, 75, 65, 55, 45)

    @Throws(AppError.Content::class)
    fun preprocessFile(file: File, maxLongEdge: Int, maxBytes: Int): PreprocessedImage {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw AppError.Content("图片格式损坏或无法读取尺寸：${file.name}")
        }
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxLongEdge) sampleSize *= 2
        val decoded = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sampleSize },
        ) ?: throw AppError.Content("图片解码失败：${file.name}")
        val (width, height) = ImageSlicePlanner.fitWithinLongEdge(decoded.width, decoded.height, maxLongEdge)
        val scaled = if (width != decoded.width || height != decoded.height) {
            Bitmap.createScaledBitmap(decoded, width, height, true).also { decoded.recycle() }
        } else {
            decoded
        }
        try {
            var bytes = ByteArray(0)
            for (quality in QUALITY_STEPS) {
                val out = ByteArrayOutputStream()
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    throw AppError.Content("图片 JPEG 压缩失败：${file.name}")
                }
                bytes = out.toByteArray()
                if (bytes.size <= maxBytes) break
            }
            return PreprocessedImage(bytes = bytes, mimeType = "image/jpeg", width = width, height = height)
        } finally {
            scaled.recycle()
        }
    }
}
