package com.quatadex.agent.doc

/** Preprocessed image bytes with their MIME type and pixel dimensions. */
data class PreprocessedImage(
    val bytes: ByteArray,
    val mimeType: String = "image/jpeg",
    val width: Int,
    val height: Int,
)
