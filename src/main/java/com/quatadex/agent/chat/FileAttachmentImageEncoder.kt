/*
 * Turns an image attachment on disk into a base64 content part, preferring a preprocessed copy and
 * falling back to the original file bytes; returns null for non-images, missing files or a read
 * failure.
 */
package com.quatadex.agent.chat

import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.data.db.entity.AttachmentEntity
import com.quatadex.agent.doc.ImageUploadPreprocessor
import com.quatadex.agent.llm.dto.MessageContentPart
import java.io.File
import java.util.Base64
import kotlinx.coroutines.withContext

class FileAttachmentImageEncoder(
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
) : AttachmentImageEncoder {
    override suspend fun encodeImage(attachment: AttachmentEntity): MessageContentPart.ImageBase64? {
        // The prefix check ignores case, so a mime of IMAGE/PNG passes.
        if (!attachment.mime.startsWith("image/", ignoreCase = true)) {
            return null
        }

        val file = File(attachment.path)
        if (!file.exists() || !file.isFile) {
            return null
        }

        // File reading and encoding run on the io dispatcher, and any exception inside becomes a
        // null result.
        return withContext(dispatchers.io) {
            runCatching {
                // If preprocessing throws, compressed is null, and the raw file bytes and stored
                // mime are used instead.
                val compressed = runCatching {
                    ImageUploadPreprocessor.preprocessFile(
                        file,
                        2048,
                        1_800_000,
                    )
                }.getOrNull()

                val bytes = compressed?.bytes ?: file.readBytes()
                val mimeType = compressed?.mimeType ?: attachment.mime
                val base64 = Base64.getEncoder().encodeToString(bytes)
                MessageContentPart.ImageBase64(
                    base64 = base64,
                    mimeType = mimeType,
                )
            }.getOrNull()
        }
    }
}
