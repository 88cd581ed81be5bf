/*
 * Holds one image for an edit request, with equality and hashing based on the byte content rather
 * than array identity.
 */
package com.quatadex.agent.llm

data class ImageEditInput(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String = "image/jpeg"
) {
    /** The bytes as plain base64, the form the JSON edit request carries. */
    val base64Data: String get() = java.util.Base64.getEncoder().encodeToString(bytes)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImageEditInput) return false
        // Arrays compare by content here, whereas the generated data-class equals would compare
        // ByteArray references.
        return fileName == other.fileName && mimeType == other.mimeType && bytes.contentEquals(other.bytes)
    }

    override fun hashCode(): Int {
        return (bytes.contentHashCode() * 31 + fileName.hashCode()) * 31 + mimeType.hashCode()
    }
}
