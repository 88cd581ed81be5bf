package com.quatadex.agent.llm.dto

/**
 * Unified chat message.
 *
 * For text-only models use [content]. For multimodal (vision) models use [parts]:
 *   ChatMessage.user(listOf(ImageBase64("..."), Text("describe this")))
 *
 * When [parts] is non-empty it takes precedence over [content].
 */
data class ChatMessage(
    val role: ChatRole,
    val content: String? = null,
    val parts: List<MessageContentPart> = emptyList(),
    val toolCalls: List<ToolCall> = emptyList(),
    val toolCallId: String? = null,
    val name: String? = null,
) {
    /** Best-effort text representation. */
    val textContent: String
        get() = if (parts.isNotEmpty())
            /**
             * Only text parts are joined, so a message made only of images yields an empty string
             * here, not [content].
             */
            parts.filterIsInstance<MessageContentPart.Text>().joinToString("\n") { it.text }
        else
            content ?: ""

    /** Number of image parts carried by this message. */
    val imageCount: Int get() = parts.count { it is MessageContentPart.ImageBase64 || it is MessageContentPart.ImageUrl }

    companion object {
        fun system(content: String) = ChatMessage(ChatRole.SYSTEM, content = content)
        fun user(content: String) = ChatMessage(ChatRole.USER, content = content)

        /** User message with mixed content parts (text + images). */
        fun user(parts: List<MessageContentPart>) =
            ChatMessage(ChatRole.USER, parts = parts)

        /** Convenience: user message with images and an optional text caption. */
        fun user(text: String, images: List<MessageContentPart.ImageBase64>) =
            if (images.isEmpty()) {
                // With no images the text goes into [content], leaving [parts] empty and
                // [imageCount] at 0.
                user(text)
            } else {
                ChatMessage(
                    role = ChatRole.USER,
                    parts = buildList {
                        // The caption comes before the images. An empty caption adds no text part.
                        if (text.isNotEmpty()) add(MessageContentPart.Text(text))
                        addAll(images)
                    },
                )
            }

        fun assistant(content: String? = null, toolCalls: List<ToolCall> = emptyList()) =
            ChatMessage(ChatRole.ASSISTANT, content = content, toolCalls = toolCalls)

        /**
         * [toolCallId] is required only for this role. The other factories leave it null.
         */
        fun tool(toolCallId: String, content: String, name: String? = null) =
            ChatMessage(ChatRole.TOOL, content = content, toolCallId = toolCallId, name = name)
    }
}
