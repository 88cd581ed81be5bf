package com.quatadex.agent.doc

/**
 * 已编码（JPEG）的单张切片。
 */
data class EncodedImageSlice(
    val index: Int,
    val mimeType: String,
    val base64: String,
    /** JPEG 实际宽度（已收缩到 Long Edge 内）. */
    val width: Int,
    /** JPEG 实际高度（已收缩到 Long Edge 内）. */
    val height: Int,
    val byteSize: Int,
)
