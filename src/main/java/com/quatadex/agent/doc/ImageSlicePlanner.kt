/*
 * Plans how an image is cut into full-width horizontal strips that overlap, using pure integer
 * math with no Android types. plan first picks a strip height. It returns one whole-image spec
 * when the image fits in a strip or only one slice is allowed. When the strip count would exceed
 * the cap, it shrinks the overlap and grows the strip height so that cap strips still cover the
 * full height. fitWithinLongEdge computes each strip's render size, and the slicer reuses it when
 * encoding.
 */
package com.quatadex.agent.doc

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 切片规划器：纯函数，无 Android 依赖
 */
object ImageSlicePlanner {

    const val DEFAULT_SLICE_WIDTH = 1080
    const val DEFAULT_SLICE_HEIGHT = 2400
    const val DEFAULT_OVERLAP_PX = 120
    const val MAX_SLICE_COUNT = 12
    const val MAX_SLICE_LONG_EDGE_PX = 2048
    const val JPEG_QUALITY = 85

    fun plan(
        width: Int,
        height: Int,
        targetSliceHeight: Int = DEFAULT_SLICE_HEIGHT,
        overlapPx: Int = DEFAULT_OVERLAP_PX,
        maxSlices: Int = MAX_SLICE_COUNT,
        maxLongEdge: Int = MAX_SLICE_LONG_EDGE_PX,
    ): List<SliceSpec> {
        // Non-positive dimensions give an empty plan, and ImageSlicer treats an empty plan as a
        // failure.
        if (width <= 0 || height <= 0) return emptyList()
        // Flooring the cap and limit at 1 keeps a zero or negative argument from breaking the
        // count math and the loop.
        val cap = maxSlices.coerceAtLeast(1)
        val limit = maxLongEdge.coerceAtLeast(1)

        run {
            val proposedSliceHeight = targetSliceHeight.coerceAtLeast(1)
            // 重叠高度约束为 [0, sliceHeight-1]
            val proposedOverlap = overlapPx.coerceIn(0, (proposedSliceHeight - 1).coerceAtLeast(0))

            // 宽图按宽度等比放大切片高度，上限为长边限制与原切片高度中的较大者
            val targetWidth = DEFAULT_SLICE_WIDTH
            // Wide images get taller strips, but the result is capped at max(maxLongEdge, strip
            // height). With defaults, width 2160 gives 2400/1080*2160 = 4800, which is capped back
            // to max(2048, 2400) = 2400.
            var adjustedSliceHeight = if (width >= targetWidth || width <= 0) {
                val proposedRendered = max(
                    proposedSliceHeight,
                    (proposedSliceHeight.toDouble() / targetWidth.toDouble() * width.toDouble()).roundToInt()
                )
                min(proposedRendered, maxLongEdge.coerceAtLeast(proposedSliceHeight))
            } else {
                proposedSliceHeight
            }

            // 高度超过一片且允许多片时才切片，否则走整图模式
            if (height > adjustedSliceHeight && cap != 1) {
                val step = (adjustedSliceHeight - proposedOverlap).coerceAtLeast(1)
                // The first strip covers adjustedSliceHeight and each later strip adds one step.
                // For height 10000 with defaults: step 2280, ceil(7600/2280) = 4, plus 1 gives 5
                // slices.
                val expectedCount = ceil((height - adjustedSliceHeight).toDouble() / step.toDouble()).toInt() + 1
                var tunedOverlap = proposedOverlap
                if (expectedCount > cap) {
                    // 触顶：把 overlap 压到合理低位，再反推切片高度覆盖整图
                    tunedOverlap = proposedOverlap.coerceAtMost(max(0, height / (cap * 3)))
                    // Solves cap*h - (cap-1)*overlap >= height. For height 40000 with cap 12 and
                    // overlap 120: ceil(41320/12) = 3444, and 3444 + 11*3324 = 40008 covers the
                    // image.
                    adjustedSliceHeight = ceil(
                        ((cap - 1) * tunedOverlap + height).toDouble() / cap.toDouble()
                    ).toInt().coerceAtLeast(tunedOverlap + 1)
                }
                val tunedStep = (adjustedSliceHeight - tunedOverlap).coerceAtLeast(1)

                // 真正的切片循环
                var top = 0
                var sliceIndex = 0
                val slices = mutableListOf<SliceSpec>()
                while (top < height && sliceIndex < cap) {
                    // The slice at the cap is forced to be last, so it stretches to the image
                    // bottom and no rows are dropped.
                    val isLast = (sliceIndex == cap - 1) || (top + adjustedSliceHeight >= height)
                    val rawBottom = if (isLast) height else min(height, top + adjustedSliceHeight)
                    val rawHeight = (rawBottom - top).coerceAtLeast(1)
                    // The render size is shrunk to the limit. For example, a 1080×2400 strip with
                    // limit 2048 becomes 922×2048.
                    val (renderW, renderH) = fitWithinLongEdge(width, rawHeight, limit)
                    slices += SliceSpec(
                        index = sliceIndex,
                        srcLeft = 0,
                        srcTop = top,
                        srcRight = width,
                        srcBottom = rawBottom,
                        targetWidth = renderW,
                        targetHeight = renderH,
                    )
                    if (rawBottom >= height) break
                    // The next strip starts overlap rows above this bottom, and the top+1 floor
                    // guarantees the loop advances.
                    top = (rawBottom - tunedOverlap).coerceAtLeast(top + 1)
                    sliceIndex++
                }
                // Because run is inline, this return exits plan itself and skips the whole-image
                // fallback below.
                return slices
            }
        }
        // 走到这里说明是整图模式
        val (renderW, renderH) = fitWithinLongEdge(width, height, limit)
        return listOf(
            SliceSpec(
                index = 0,
                srcLeft = 0,
                srcTop = 0,
                srcRight = width,
                srcBottom = height,
                targetWidth = renderW,
                targetHeight = renderH,
            )
        )
    }

    /** 将 (w, h) 收缩到长边不超过 [maxLongEdge]，保持比例；不放大. */
    internal fun fitWithinLongEdge(width: Int, height: Int, maxLongEdge: Int): Pair<Int, Int> {
        val longEdge = max(width, height)
        // Sizes within the limit are returned unchanged except for flooring at 1, so small images
        // are never enlarged.
        if (longEdge <= maxLongEdge || longEdge <= 0) {
            return width.coerceAtLeast(1) to height.coerceAtLeast(1)
        }
        val scale = maxLongEdge.toDouble() / longEdge.toDouble()
        // The clamp keeps rounding inside [1, limit]. For example, 1×10000 with limit 2048 scales
        // the width to 0.2, which is raised to 1.
        val outW = (width * scale).roundToInt().coerceIn(1, maxLongEdge)
        val outH = (height * scale).roundToInt().coerceIn(1, maxLongEdge)
        return outW to outH
    }
}
