/*
 * Turns a stored attachment into a base64 image content part, or returns null.
 */
package com.quatadex.agent.chat

import com.quatadex.agent.data.db.entity.AttachmentEntity
import com.quatadex.agent.llm.dto.MessageContentPart

interface AttachmentImageEncoder {
    suspend fun encodeImage(attachment: AttachmentEntity): MessageContentPart.ImageBase64?
}
