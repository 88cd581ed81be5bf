/*
 * Pulls selectable text from a PDF page by page with PdfBox and builds a PdfExtractionResult. The
 * resource loader is injected as a lambda and run once, guarded by an AtomicBoolean, before the
 * first load. Each page up to the cap is stripped on its own and normalized by PdfTextPolicy.
 * Pages with too little text are flagged for vision rendering. Non-blank pages are joined under
 * page headers, with a notice when the cap cut the document short.
 */
package com.quatadex.agent.doc

import android.content.Context
import com.quatadex.agent.core.common.AppError
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Extracts selectable text from a local PDF using PdfBox-Android.
 *
 * Chain: file -> PDDocument(open) -> PDFTextStripper(page-by-page)
 * -> combined text -> PdfExtractionResult.
 */
open class PdfTextExtractor(
    private val initResourceLoader: () -> Unit,
) {
    /**
     * Passes applicationContext so the loader does not keep a shorter-lived context alive.
     */
    constructor(appContext: Context) : this(
        initResourceLoader = {
            PDFBoxResourceLoader.init(appContext.applicationContext)
        },
    )

    /**
     * Shared across calls, and compareAndSet lets only the first caller run the loader.
     */
    private val initialized = AtomicBoolean(false)

    open fun extract(file: File, maxTextPages: Int = 50): PdfExtractionResult {
        if (!file.exists() || !file.isFile || file.length() <= 0L) {
            throw AppError.Content("PDF 文件不存在或为空：${file.name}")
        }
        ensureInitialized()

        // A cap of 0 or below becomes 1, so at least one page is read.
        val pageCap = maxTextPages.coerceAtLeast(1)
        val document = try {
            // PdfBox buffers to temp files instead of the heap, which limits memory use on large
            // PDFs.
            PDDocument.load(file, MemoryUsageSetting.setupTempFileOnly())
        } catch (t: Throwable) {
            throw AppError.Content("PDF 文件损坏、加密或无法打开：${file.name}（${t.message ?: "未知错误"}）", t)
        }

        return document.use { doc ->
            try {
                val total = doc.numberOfPages
                if (total <= 0) {
                    throw AppError.Content("PDF 不包含任何有效页面：${file.name}")
                }
                // For example, 80 pages with a cap of 50 reads pages 1 to 50 and sets
                // truncatedByPageLimit.
                val extractEnd = total.coerceAtMost(pageCap)
                val stripper = PDFTextStripper()
                val pages = ArrayList<PdfPageText>(extractEnd)
                val visionCandidates = ArrayList<Int>()

                for (page in 1..extractEnd) {
                    // Setting the start and end page to the same 1-based page makes each getText
                    // call return just that page.
                    stripper.startPage = page
                    stripper.endPage = page
                    val raw = stripper.getText(doc).orEmpty()
                    val normalized = PdfTextPolicy.normalizePageText(raw)
                    // Counts characters the same way needsVisionFallback does, so the count and
                    // the flag agree.
                    val charCount = normalized.count { !it.isWhitespace() }
                    val needsVision = PdfTextPolicy.needsVisionFallback(normalized)
                    if (needsVision) visionCandidates.add(page)
                    pages.add(
                        PdfPageText(
                            pageNumber = page,
                            text = normalized,
                            charCount = charCount,
                            needsVisionFallback = needsVision,
                        ),
                    )
                }

                // Blank pages are left out of the merged text but stay in pages and in the vision
                // list.
                val buffer = buildString {
                    pages.forEach { page ->
                        if (page.text.isNotBlank()) {
                            appendLine("--- 第 ${page.pageNumber} 页 ---")
                            appendLine(page.text)
                        }
                    }
                    if (total > extractEnd) {
                        appendLine()
                        appendLine(
                            "[提示：PDF 共 $total 页，受单文件文本上限 $extractEnd 页限制，" +
                                "已截断后续页面]",
                        )
                    }
                }.trim()

                PdfExtractionResult(
                    totalPages = total,
                    processedTextPages = extractEnd,
                    truncatedByPageLimit = total > extractEnd,
                    pages = pages,
                    visionFallbackPageNumbers = visionCandidates,
                    mergedText = buffer,
                )
            } catch (e: AppError) {
                // Rethrows AppError as it is, so the zero-page error is not wrapped again as a
                // generic failure.
                throw e
            } catch (t: Throwable) {
                // Any other PdfBox failure becomes AppError.Content, keeping its message and
                // cause.
                throw AppError.Content("PDF 文本提取失败：${file.name}（${t.message ?: "未知错误"}）", t)
            }
        }
    }

    private fun ensureInitialized() {
        if (initialized.compareAndSet(false, true)) {
            initResourceLoader()
        }
    }
}
