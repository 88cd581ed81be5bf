/*
 * One rendered page as base64 image data, with its pixel size and encoded byte count.
 */
package com.quatadex.agent.doc

data class RenderedPdfPage(
    val pageNumber: Int,
    val mimeType: String,
    val base64: String,
    val width: Int,
    val height: Int,
    val byteSize: Int,
)
