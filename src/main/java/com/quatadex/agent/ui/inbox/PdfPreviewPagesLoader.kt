/*
 * Suspending loader that renders preview pages of pdfFile through renderPdfPreviewPages, passing
 * 6, and returns the resulting list of bitmaps.
 */
package com.quatadex.agent.ui.inbox

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope

private class PdfPreviewPagesLoader(
    private val pdfFile: File,
) : suspend CoroutineScope.() -> List<ImageBitmap> {
    override suspend fun invoke(scope: CoroutineScope): List<ImageBitmap> =
        renderPdfPreviewPages(pdfFile, 6)
}
