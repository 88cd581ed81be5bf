/*
 * Turns chosen PDF pages into base64 JPEG images for the vision path. The file is checked, opened
 * read-only through a ParcelFileDescriptor and handed to PdfRenderer. PdfPageRenderPlanner picks
 * the page list and each bitmap size. Each page is drawn on a white bitmap, compressed to JPEG at
 * quality 85, base64-encoded and collected as a RenderedPdfPage. Resources are released innermost
 * first: bitmap recycled, page closed, renderer closed, and then the descriptor closed by use.
 */
package com.quatadex.agent.doc

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import com.quatadex.agent.core.common.AppError
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Renders PDF pages on demand via Android PdfRenderer and bounds output size/count.
 */
open class PdfPageRenderer {

    open fun renderPages(
        file: File,
        pageNumbers: List<Int>,
        maxVisionPages: Int = 5,
    ): List<RenderedPdfPage> {
        // Returns before the file is touched, so an empty request never throws, even for a missing
        // file.
        if (pageNumbers.isEmpty() || maxVisionPages <= 0) return emptyList()
        if (!file.exists() || !file.isFile || file.length() <= 0L) {
            throw AppError.Content("PDF 文件不存在或为空：${file.name}")
        }

        // Open failures are wrapped in AppError.Content with the original cause kept.
        val descriptor = try {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } catch (t: Throwable) {
            throw AppError.Content("无法读取 PDF 文件描述符：${file.name}", t)
        }

        return descriptor.use { pfd ->
            val renderer = try {
                PdfRenderer(pfd)
            } catch (t: Throwable) {
                throw AppError.Content(
                    "Android PdfRenderer 无法打开 PDF：${file.name}（${t.message ?: "格式错误"}）",
                    t,
                )
            }
            // The finally block closes the renderer even when a page fails, and it runs before use
            // closes the descriptor.
            try {
                val selected = PdfPageRenderPlanner.selectPages(pageNumbers, renderer.pageCount, maxVisionPages)
                buildList {
                    for (pageNumber in selected) {
                        // Page numbers are 1-based and openPage takes a 0-based index, so page 3
                        // opens index 2.
                        val index = pageNumber - 1
                        // PdfRenderer allows only one open page at a time, so the page must be
                        // closed in finally before the next openPage.
                        val page = renderer.openPage(index)
                        try {
                            val (width, height) = PdfPageRenderPlanner.computeRenderDimensions(
                                page.width,
                                page.height,
                            )
                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            try {
                                // Gives the page an opaque white background, since JPEG keeps no
                                // alpha channel.
                                bitmap.eraseColor(Color.WHITE)
                                // With a null clip and a null transform, the page is scaled to
                                // fill the whole bitmap.
                                page.render(
                                    bitmap,
                                    null,
                                    null,
                                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                                )
                                val bos = ByteArrayOutputStream()
                                // If compression fails the whole call throws, and no partial list
                                // is returned.
                                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos)) {
                                    throw AppError.Content("PDF 页面 JPEG 压缩失败：第 $pageNumber 页")
                                }
                                val bytes = bos.toByteArray()
                                // byteSize counts the raw JPEG bytes, not the longer base64
                                // string.
                                add(
                                    RenderedPdfPage(
                                        pageNumber = pageNumber,
                                        mimeType = "image/jpeg",
                                        base64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
                                        width = width,
                                        height = height,
                                        byteSize = bytes.size,
                                    ),
                                )
                            } finally {
                                // Frees the pixel memory right away, even when compression throws.
                                bitmap.recycle()
                            }
                        } finally {
                            page.close()
                        }
                    }
                }
            } finally {
                renderer.close()
            }
        }
    }
}
