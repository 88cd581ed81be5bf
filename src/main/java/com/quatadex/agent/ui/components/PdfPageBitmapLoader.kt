/*
 * Renders the pages of a PDF file into Compose image bitmaps scaled to one pixel width. The
 * descriptor and renderer close through use blocks, and each page closes before the next opens,
 * since PdfRenderer allows one open page at a time.
 */
package com.quatadex.agent.ui.components

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PdfPageBitmapLoader {
    /**
     * Renders every page, or the first [maxPages], on the IO dispatcher and holds all the bitmaps in
     * memory at once.
     */
    suspend fun renderPages(
        pdfFile: File,
        targetWidthPx: Int = 1080,
        maxPages: Int = Int.MAX_VALUE,
    ): List<ImageBitmap> = withContext(Dispatchers.IO) {
        // A missing path or a directory yields an empty list instead of an exception.
        if (!pdfFile.isFile) return@withContext emptyList()
        val parcelFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
        parcelFileDescriptor.use { descriptor ->
            val renderer = PdfRenderer(descriptor)
            renderer.use { pdfRenderer ->
                val pageCount = minOf(pdfRenderer.pageCount, maxPages)
                val bitmaps = ArrayList<ImageBitmap>(pageCount)
                repeat(pageCount) { index ->
                    pdfRenderer.openPage(index).use { page ->
                        val ratio = targetWidthPx / page.width.toFloat().coerceAtLeast(1f)
                        val bitmap = Bitmap.createBitmap(
                            targetWidthPx,
                            (page.height * ratio).toInt().coerceAtLeast(1),
                            Bitmap.Config.ARGB_8888,
                        )
                        // The bitmap is filled white first because render draws only page content,
                        // so areas it leaves untouched would otherwise stay transparent.
                        bitmap.eraseColor(android.graphics.Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmaps += bitmap.asImageBitmap()
                    }
                }
                bitmaps
            }
        }
    }
}
