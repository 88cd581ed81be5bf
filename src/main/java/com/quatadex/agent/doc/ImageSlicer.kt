/*
 * Turns an image file into base64 JPEG slices that follow ImageSlicePlanner's plan. sliceFile
 * validates the file, reads only its bounds, gets the specs and picks a power-of-two sample size.
 * It then decodes each spec's rectangle with a BitmapRegionDecoder, or decodes the whole image and
 * crops it when no region decoder can be created. Every slice bitmap goes through
 * encodeSliceBitmap, which shrinks it to the long-edge limit, compresses it and recycles it.
 * Missing files, unreadable bounds, an empty plan and decode or encode failures are thrown as
 * AppError.Content.
 */
package com.quatadex.agent.doc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.util.Base64
import com.quatadex.agent.core.common.AppError
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import kotlin.math.roundToInt

/**
 * 把图片按规划器算出的区域切片并编码成 JPEG. 内存约束：
 * BitmapRegionDecoder 按需解码指定矩形区域，主动收缩到 `inSampleSize` 2 的幂，避免整图载入.
 */
open class ImageSlicer {

    @Throws(AppError.Content::class)
    fun sliceFile(file: File): List<EncodedImageSlice> {
        if (!file.exists() || !file.isFile || file.length() <= 0L) {
            throw AppError.Content("图片文件不存在或为空：${file.name}")
        }
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so the null
        // return value is ignored.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        val sourceWidth = options.outWidth
        val sourceHeight = options.outHeight
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw AppError.Content("图片格式损坏或无法读取尺寸：${file.name}")
        }
        val specs = ImageSlicePlanner.plan(sourceWidth, sourceHeight)
        if (specs.isEmpty()) throw AppError.Content("图片切片规划失败：${file.name}")

        // 源宽度超过 4096 时按 2 的幂降采样，降低解码峰值
        var sampleSize = 1
        // For example, a 9000-pixel-wide source needs 9000 > 4096 and then 4500 > 4096 to fail, so
        // it settles on sampleSize 4 (2250 wide).
        while (sourceWidth / sampleSize > 4096) sampleSize *= 2

        // Any failure to create the region decoder becomes null, which selects the whole-image
        // fallback.
        val decoder: BitmapRegionDecoder? = runCatching {
            FileInputStream(file).use { stream -> BitmapRegionDecoder.newInstance(stream, false) }
        }.getOrNull()

        return try {
            if (decoder != null) {
                decodeWithRegionDecoder(decoder, specs, sampleSize, file.name)
            } else {
                decodeWholeAndCrop(file, specs, sampleSize)
            }
        } finally {
            // The decoder is released after all slices are decoded, including when one of them
            // throws.
            decoder?.recycle()
        }
    }

    private fun decodeWithRegionDecoder(
        decoder: BitmapRegionDecoder,
        specs: List<SliceSpec>,
        sampleSize: Int,
        fileName: String,
    ): List<EncodedImageSlice> {
        // inSampleSize shrinks the decoded output, while the Rect below stays in full-resolution
        // source coordinates taken directly from the spec.
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return specs.map { spec ->
            val rect = Rect(spec.srcLeft, spec.srcTop, spec.srcRight, spec.srcBottom)
            // A single failed region aborts the whole file rather than returning a partial list.
            val region = decoder.decodeRegion(rect, options)
                ?: throw AppError.Content("图片区域解码失败：$fileName (slice=${spec.index})")
            encodeSliceBitmap(region, spec)
        }
    }

    /** BitmapRegionDecoder 不可用时的降级：先按 inSampleSize 把整图解出，再按规划等比例裁切. */
    private fun decodeWholeAndCrop(
        file: File,
        specs: List<SliceSpec>,
        sampleSize: Int,
    ): List<EncodedImageSlice> {
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val whole = BitmapFactory.decodeFile(file.absolutePath, options)
            ?: throw AppError.Content("图片解码失败：${file.name}")

        try {
            // The plan's first spec spans the full source width, and its last spec ends at the
            // source height. These ratios therefore map plan coordinates onto the sampled bitmap,
            // for example 0.25 for a 9000×20000 source at sample size 4.
            val scaleX = whole.width.toDouble() / specs.first().srcRight.toDouble()
            val scaleY = whole.height.toDouble() / specs.last().srcBottom.toDouble()
            return specs.map { spec ->
                val left = (spec.srcLeft * scaleX).roundToInt().coerceIn(0, (whole.width - 1).coerceAtLeast(0))
                val top = (spec.srcTop * scaleY).roundToInt().coerceIn(0, (whole.height - 1).coerceAtLeast(0))
                // The clamps keep each crop rectangle inside the bitmap when rounding would
                // overshoot the edge.
                val width = (spec.srcWidth * scaleX).roundToInt().coerceIn(1, whole.width - left)
                val height = (spec.srcHeight * scaleY).roundToInt().coerceIn(1, whole.height - top)
                val cropped = Bitmap.createBitmap(whole, left, top, width, height)
                encodeSliceBitmap(cropped, spec)
            }
        } finally {
            // The full decoded bitmap is released after every crop is encoded, or after a failure.
            whole.recycle()
        }
    }

    private fun encodeSliceBitmap(source: Bitmap, spec: SliceSpec): EncodedImageSlice {
        // The target comes from the bitmap's actual size rather than the spec's targetWidth and
        // targetHeight, so downsampled regions are shrunk only if they still exceed 2048.
        val (targetWidth, targetHeight) = ImageSlicePlanner.fitWithinLongEdge(
            source.width, source.height, ImageSlicePlanner.MAX_SLICE_LONG_EDGE_PX
        )
        val scaled = if (source.width != targetWidth || source.height != targetHeight) {
            val bmp = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
            // createScaledBitmap can return the source itself, so the source is recycled only when
            // a new bitmap was made.
            if (bmp !== source) source.recycle()
            bmp
        } else {
            source
        }
        try {
            val stream = ByteArrayOutputStream()
            val ok = scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, ImageSlicePlanner.JPEG_QUALITY, stream)
            // A false result from compress is turned into a content error that names the slice
            // index.
            if (!ok) {
                throw AppError.Content("图片切片 JPEG 编码失败 (slice=${spec.index})")
            }
            val jpegBytes = stream.toByteArray()
            return EncodedImageSlice(
                index = spec.index,
                mimeType = "image/jpeg",
                base64 = Base64.encodeToString(jpegBytes, Base64.NO_WRAP),
                width = scaled.width,
                height = scaled.height,
                byteSize = jpegBytes.size,
            )
        } finally {
            // The bitmap passed in is consumed here, recycled directly or through its scaled copy,
            // so callers must not reuse it.
            scaled.recycle()
        }
    }
}
