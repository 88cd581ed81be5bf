/*
 * A message part is text, a base64 image or an image URL, and both image kinds take an optional
 * detail.
 */
package com.quatadex.agent.llm.dto

sealed interface MessageContentPart {
    data class Text(val text: String) : MessageContentPart
    data class ImageBase64(
        val base64: String,
        val mimeType: String = "image/jpeg",
        val detail: String? = null,
    ) : MessageContentPart {
        /**
         * For example, a mimeType of image/png and a base64 of abc give data:image/png;base64,abc.
         */
        fun toDataUri(): String = "data:$mimeType;base64,$base64"
    }
    data class ImageUrl(val url: String, val detail: String? = null) : MessageContentPart
}
