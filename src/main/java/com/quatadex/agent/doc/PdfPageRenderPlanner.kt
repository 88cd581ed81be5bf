/*
 * Plans the rendering of scanned pages: which requested pages to draw and how large each bitmap
 * is, capped by the same long-edge limit the image slicer uses.
 */
package com.quatadex.agent.doc

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 扫描页渲染规划：纯函数，无 Android 依赖。
 */
object PdfPageRenderPlanner {

    /** PDF 页面以 72 dpi 的点为单位，按 2 倍（144 dpi）渲染。 */
    const val RENDER_SCALE = 2.0
    const val MAX_RENDER_LONG_EDGE_PX = ImageSlicePlanner.MAX_SLICE_LONG_EDGE_PX

    /** 只保留文档内的页号（1-based），去重、保持请求顺序，最多 [maxVisionPages] 页。 */
    fun selectPages(pageNumbers: List<Int>, pageCount: Int, maxVisionPages: Int): List<Int> =
        pageNumbers.filter { it in 1..pageCount }.distinct().take(maxVisionPages.coerceAtLeast(0))

    /** 页面点尺寸 → 位图像素尺寸：放大 [RENDER_SCALE] 倍，长边不超过 [MAX_RENDER_LONG_EDGE_PX]。 */
    fun computeRenderDimensions(pageWidthPt: Int, pageHeightPt: Int): Pair<Int, Int> {
        // Sizes of zero or less count as 1 point; an A4 page of 595 x 842 pt becomes 1190 x 1684
        // px before the cap.
        val width = (pageWidthPt.coerceAtLeast(1) * RENDER_SCALE).roundToInt()
        val height = (pageHeightPt.coerceAtLeast(1) * RENDER_SCALE).roundToInt()
        return ImageSlicePlanner.fitWithinLongEdge(width, height, max(1, MAX_RENDER_LONG_EDGE_PX))
    }
}
