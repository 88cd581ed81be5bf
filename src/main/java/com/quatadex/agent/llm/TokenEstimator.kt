package com.quatadex.agent.llm

import com.quatadex.agent.llm.dto.ChatMessage
import com.quatadex.agent.llm.dto.MessageContentPart
import com.quatadex.agent.llm.dto.ToolCall
import com.quatadex.agent.llm.dto.ToolDefinition
import kotlin.math.ceil

/**
 * Heuristic token estimation.
 *
 * ~4 chars/token for Latin/ASCII; ~1 char/token for CJK. Multimodal images add
 * a fixed placeholder cost ([DEFAULT_IMAGE_TOKENS]).
 */
object TokenEstimator {

    /** Per-image placeholder when vision data is not tokenized separately. */
    const val DEFAULT_IMAGE_TOKENS = 765
    /**
     * Fixed cost charged once per message and again for each tool call.
     */
    private const val MESSAGE_OVERHEAD_TOKENS = 4

    /**
     * Counts code points, so a surrogate pair counts once. "hello world" is 11 non-CJK code
     * points, giving ceil(11/4) = 3. "ab你" gives ceil(1 + 2/4) = 2.
     */
    fun estimateText(text: String): Int {
        if (text.isEmpty()) return 0
        var ascii = 0
        var cjk = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (isCjkCodePoint(cp)) {
                cjk++
            } else {
                ascii++
            }
            i += Character.charCount(cp)
        }
        val tokens = ceil(cjk + ascii / 4.0).toInt()
        // Any non-empty text costs at least one token.
        return tokens.coerceAtLeast(1)
    }

    fun estimateMessage(
        message: ChatMessage,
        imageTokens: Int = DEFAULT_IMAGE_TOKENS,
    ): Int {
        var total = MESSAGE_OVERHEAD_TOKENS
        // Content is counted only when parts is empty, so a message with parts never adds its
        // content text.
        if (message.parts.isNotEmpty()) {
            for (part in message.parts) {
                total += when (part) {
                    is MessageContentPart.Text -> estimateText(part.text)
                    is MessageContentPart.ImageBase64,
                    is MessageContentPart.ImageUrl,
                    -> imageTokens.coerceAtLeast(0)
                }
            }
        } else {
            total += estimateText(message.content.orEmpty())
        }
        for (call in message.toolCalls) {
            // Each tool call costs its name plus its arguments plus the message overhead of 4.
            total += estimateText(call.name) + estimateText(call.arguments) + MESSAGE_OVERHEAD_TOKENS
        }
        return total
    }

    fun estimateMessages(
        messages: List<ChatMessage>,
        imageTokens: Int = DEFAULT_IMAGE_TOKENS,
    ): Int = messages.sumOf { estimateMessage(it, imageTokens) }

    /**
     * Parameters are estimated from their string form. No per-tool overhead is added.
     */
    fun estimateTools(tools: List<ToolDefinition>): Int =
        tools.sumOf { tool ->
            estimateText(tool.name) + estimateText(tool.description) + estimateText(
                tool.parameters.toString()
            )
        }

    /**
     * Input estimate: last known prompt tokens plus the new messages for this call.
     */
    fun estimateTurnContext(
        lastPromptTokens: Int,
        newMessages: List<ChatMessage>,
        imageTokens: Int = DEFAULT_IMAGE_TOKENS,
    ): Int = lastPromptTokens.coerceAtLeast(0) + estimateMessages(newMessages, imageTokens)

    /** Incremental estimate: last known prompt tokens plus new text and images. */
    fun estimateIncremental(
        lastPromptTokens: Int,
        newText: String,
        newImageCount: Int = 0,
        imageTokens: Int = DEFAULT_IMAGE_TOKENS,
    ): Int = lastPromptTokens.coerceAtLeast(0) +
        estimateText(newText) +
        newImageCount.coerceAtLeast(0) * imageTokens.coerceAtLeast(0)

    /**
     * CJK ideographs (unified, Extension A, compatibility, supplementary planes),
     * CJK punctuation, Japanese kana, Hangul and fullwidth forms.
     */
    private fun isCjkCodePoint(codePoint: Int): Boolean = when (codePoint) {
        in 0x4E00..0x9FFF -> true
        in 0x3400..0x4DBF -> true
        in 0xF900..0xFAFF -> true
        in 0x3000..0x303F -> true // CJK punctuation
        in 0x3040..0x30FF -> true // Hiragana + Katakana
        in 0xAC00..0xD7AF -> true // Hangul syllables
        in 0xFF00..0xFFEF -> true // Halfwidth and fullwidth forms
        in 0x20000..0x2EBFF -> true
        else -> false
    }
}
