/*
 * Builds the ordered message list sent to the model for one chat thread, and estimates its tokens.
 * `assemble` reads the thread and its active messages from the store, starting at the later of the
 * thread's context start id and the degraded start id. It repairs broken tool-call chains and
 * converts each stored row into a `ChatMessage`. One system message holds the non-empty system
 * prompt, directory index and rolling summary. The memory snapshot, with a window header, goes in
 * front of the current user message, or of the last user message in history. `serializeToolCalls`
 * and `deserializeToolCalls` share the JSON format that sanitizing and conversion read back.
 */
package com.quatadex.agent.chat

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.data.db.entity.AttachmentEntity
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.llm.TokenEstimator
import com.quatadex.agent.llm.dto.ChatMessage
import com.quatadex.agent.llm.dto.ChatRole
import com.quatadex.agent.llm.dto.MessageContentPart
import com.quatadex.agent.llm.dto.ToolCall
import com.quatadex.agent.tools.ToolResultTruncator
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 上下文组装器
 *
 * 组装顺序：system（系统提示 + 目录索引 + 历史对话摘要）-> 活跃历史消息（按 id 升序）-> 本轮用户消息。
 *
 * 设计要点：
 * - summary 不作为历史消息，仅并入 system 前缀传入。
 * - 当前轮消息（currentUserMessageId）存在时，最终请求追加一条“本轮用户消息”，记忆快照作为其前缀。
 */
class ContextAssembler(
    private val store: ChatConversationStore,
    private val promptRepository: PromptRepository,
    private val directoryIndexProvider: DirectoryIndexProvider = DirectoryIndexProvider.Empty,
    private val memorySnapshotProvider: MemorySnapshotProvider = MemorySnapshotProvider.Empty,
    private val imageEncoder: AttachmentImageEncoder = FileAttachmentImageEncoder(),
    /** 降级消息起始 id，未降级返回 null */
    private val degradedContextStartProvider: DegradedContextStartProvider = DegradedContextStartProvider.None,
    private val maxToolResultTokens: Int = ToolResultTruncator.DEFAULT_MAX_MODEL_TOKENS,
    private val json: Json = defaultJson,
) {

    /**
     * Throws `AppError.Content` when the thread does not exist. When `currentUserMessageId` is
     * null, no separate current-turn message is built.
     */
    suspend fun assemble(threadId: Long, currentUserMessageId: Long? = null): AssembledContext {
        val thread = store.getThread(threadId)
            ?: throw AppError.Content("未找到对话线程（threadId=$threadId）")

        // A thread without a clientId counts as global, and that flag goes to both the directory
        // index provider and the snapshot provider.
        val isGlobal = thread.clientId == null

        // 1) system
        val systemPrompt = promptRepository.loadSystemPrompt().trim()
        // 2) directory index
        val directoryIndex = directoryIndexProvider.getDirectoryIndex(thread.clientId, isGlobal).trim()
        // 3) rolling summary (prefix)
        val rollingSummary = thread.rollingSummary.trim()

        // Only non-empty sections are kept, joined by blank lines. If all three are empty,
        // `systemText` is empty and no system message is emitted.
        val systemText = buildList {
            if (systemPrompt.isNotEmpty()) add(systemPrompt)
            if (directoryIndex.isNotEmpty()) add("【资料库目录索引】\n$directoryIndex")
            if (rollingSummary.isNotEmpty()) add("【历史对话摘要】\n$rollingSummary")
        }.joinToString("\n\n")

        // 3.5) DegradedContextStartProvider 影响：取 max(contextStart, degradedStart)
        val effectiveStartMsgId = maxOf(
            thread.contextStartMsgId,
            degradedContextStartProvider.getEffectiveStartMsgId(threadId) ?: 0L,
        )

        // 4) 活跃历史消息
        val rawMessages = store.listActiveCompleteMessages(threadId, effectiveStartMsgId)

        // Looks in the active list first, then asks the store directly, so a current message
        // outside the active window can still be found. If both lookups give null, assembly goes
        // on as if no current id was passed.
        val current = currentUserMessageId?.let { id ->
            rawMessages.firstOrNull { it.id == id } ?: store.getMessage(id)
        }

        val prehistory = if (currentUserMessageId == null) {
            rawMessages
        } else {
            // Drops the current message and everything after it from history. For example, active
            // ids 7, 9, 10, 11 with current id 10 leave 7 and 9.
            rawMessages.filter { it.id < currentUserMessageId }
        }

        // A single batched attachment lookup covers every history message plus the current one.
        val attachmentsByMessageId = store.listAttachmentsByMessageIds(
            (prehistory.map { it.id } + listOfNotNull(current?.id)),
        )

        // Sanitizing runs on stored entities before conversion, so broken tool chains never reach
        // the model.
        val sanitizedHistory = sanitizeToolCallSequences(prehistory)

        val history = sanitizedHistory.map { msg ->
            toHistoricalChatMessage(msg, attachmentsByMessageId[msg.id].orEmpty())
        }

        // 快照未自带窗口说明时，按线程类型补充窗口说明头
        val deepSnapshot = memorySnapshotProvider.getMemorySnapshot(thread.clientId, isGlobal).trim()
        // A snapshot that already contains the window header marker is used as is.
        val hasWindowHeader = deepSnapshot.contains("【当前对话窗口")
        val tailMemorySnapshot = if (hasWindowHeader) {
            deepSnapshot
        } else {
            // The client window header puts the clientId into the directory path it mentions.
            val windowHeader = if (thread.clientId != null) {
                "【当前对话窗口：客户专属窗口】\n- 当前为客户专属窗口（专属目录 01_客户档案/${thread.clientId}/），所有沟通、报价与记忆写入均直接归属本客户，无需提示切换窗口。"
            } else {
                "【当前对话窗口：全局装修助手窗口（跨客户只读）】\n- 当前为全局窗口，仅可只读查询 client_list 与共享知识库，不可修改具体客户状态、记忆或硬事实。"
            }
            // An empty snapshot still yields the header on its own, so `tailMemorySnapshot` is
            // never empty from here on.
            if (deepSnapshot.isEmpty()) windowHeader else "$windowHeader\n$deepSnapshot"
        }

        val finalMessages = buildList {
            if (systemText.isNotEmpty()) add(ChatMessage.system(systemText))
            if (current == null) {
                // 无本轮消息时，快照并入历史中最后一条 user 消息；没有 user 消息则单独追加一条
                val lastUserIndex = history.indexOfLast { it.role == ChatRole.USER }
                // Example: history roles user, assistant, user, assistant give `lastUserIndex` 2,
                // so only the third message gets the snapshot prefix.
                if (tailMemorySnapshot.isNotEmpty() && lastUserIndex >= 0) {
                    val modifiedList = history.mapIndexed { index, msg ->
                        if (index == lastUserIndex) {
                            prependSnapshotToMessage(msg, tailMemorySnapshot)
                        } else {
                            msg
                        }
                    }
                    addAll(modifiedList)
                } else {
                    // When history has no user-role message, the snapshot is appended as its own
                    // user message after history.
                    addAll(history)
                    if (tailMemorySnapshot.isNotEmpty()) {
                        add(ChatMessage.user("【记忆与硬事实快照】\n$tailMemorySnapshot"))
                    }
                }
            } else {
                addAll(history)
                val currentAttachments = attachmentsByMessageId[current.id].orEmpty()
                // The current message carries the snapshot prefix and its attachments, including
                // encoded images.
                val baseMsg = buildCurrentUserChatMessage(current, currentAttachments, memorySnapshotText = tailMemorySnapshot)
                add(baseMsg)
            }
        }

        // The estimate covers the final list, including the system text and the snapshot.
        return AssembledContext(
            thread,
            finalMessages,
            TokenEstimator.estimateMessages(finalMessages),
        )
    }

    /**
     * 估算当前活跃上下文 token（摘要 + 活跃消息）。
     */
    suspend fun estimateActiveTokens(threadId: Long): Int {
        // A missing thread gives 0 here, while `assemble` throws for the same case.
        val thread = store.getThread(threadId) ?: return 0
        val effectiveStart = maxOf(
            thread.contextStartMsgId,
            degradedContextStartProvider.getEffectiveStartMsgId(threadId) ?: 0L,
        )
        val active = store.listActiveCompleteMessages(threadId, effectiveStart)
        val summaryTokens = TokenEstimator.estimateText(thread.rollingSummary)
        // Uses the stored `tokenEstimate` when it is positive, otherwise estimates from content.
        // Only the summary and message text are counted.
        val msgTokens = active.sumOf { msg -> if (msg.tokenEstimate > 0) msg.tokenEstimate else TokenEstimator.estimateText(msg.content) }
        return summaryTokens + msgTokens
    }

    /** 将 ToolCall 列表序列化为 tool_calls_json（存储用）。 */
    internal fun serializeToolCalls(toolCalls: List<ToolCall>): String? {
        // An empty list is stored as null rather than as an empty JSON array.
        if (toolCalls.isEmpty()) return null
        val stored = toolCalls.map { StoredToolCall(it.id, it.name, it.arguments, it.type) }
        return json.encodeToString(stored)
    }

    /** 从 tool_calls_json 还原 ToolCall 列表。 */
    internal fun deserializeToolCalls(rawJson: String?): List<ToolCall> {
        if (rawJson.isNullOrBlank()) return emptyList()
        // Malformed JSON is swallowed and yields an empty list, so such an assistant message is
        // treated as having no tool calls.
        return runCatching {
            json.decodeFromString<List<StoredToolCall>>(rawJson).map { stored ->
                ToolCall(
                    id = stored.id,
                    name = stored.name,
                    arguments = stored.arguments,
                    type = stored.type,
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * 原子化裁剪：过滤掉断裂的工具调用链。
     * - 如果 assistant 消息带有 tool_calls 但对应的后续 tool 消息缺失，去掉其 tool_calls（正文非空时保留正文）。
     * - 如果 tool 消息缺少其声明的上一轮 assistant 消息，丢弃该 tool。
     */
    private fun sanitizeToolCallSequences(messages: List<MessageEntity>): List<MessageEntity> {
        // Single forward pass. An assistant message with tool calls consumes the run of tool
        // messages right after it.
        val result = mutableListOf<MessageEntity>()
        var i = 0
        while (i < messages.size) {
            val msg = messages[i]
            if (msg.role == "assistant") {
                val toolCalls = deserializeToolCalls(msg.toolCallsJson)
                if (toolCalls.isNotEmpty()) {
                    // 收集后续连续的 tool 消息
                    val toolResponses = mutableListOf<MessageEntity>()
                    var j = i + 1
                    while (j < messages.size && messages[j].role == "tool") {
                        toolResponses.add(messages[j])
                        j++
                    }

                    val expectedIds = toolCalls.map { it.id }.toSet()
                    // Tool messages with a null `toolCallId` cannot satisfy any expected id.
                    val responseIds = toolResponses.mapNotNull { it.toolCallId }.toSet()

                    // 如果少了任何一个 tool response，整个调用链视为断裂
                    if (!responseIds.containsAll(expectedIds)) {
                        // 只保留内容，丢弃 tool_calls 协议
                        if (msg.content.isNotBlank()) {
                            // The chain is broken. For example, calls a and b with only a's
                            // response: the text is kept without tool calls, or the assistant is
                            // dropped entirely if its text is blank. All of its following tool
                            // messages are skipped.
                            result += msg.copy(toolCallsJson = null)
                        }
                        // 跳过所有相关的 tool 消息
                        i = j
                        continue
                    }

                    result += msg
                    // In a complete chain, responses whose id was not requested are removed. For
                    // example, calls {a} with responses a and x keep only a.
                    result += toolResponses.filter { it.toolCallId in expectedIds }
                    i = j
                    continue
                }
            } else if (msg.role == "tool") {
                // 独立遇到的 tool（没在前面的 assistant 组里被 consume），判定为孤儿直接丢弃
                i++
                continue
            }
            // System, user and plain assistant messages pass through unchanged.
            result += msg
            i++
        }
        return result
    }

    /**
     * Maps the stored role string. Any role other than system, assistant or tool becomes a user
     * message.
     */
    private fun toHistoricalChatMessage(entity: MessageEntity, attachments: List<AttachmentEntity>): ChatMessage {
        return when (entity.role) {
            "system" -> ChatMessage.system(entity.content)
            "assistant" -> {
                val toolCalls = deserializeToolCalls(entity.toolCallsJson)
                // Empty text becomes null only when tool calls exist. Otherwise it stays an empty
                // string.
                val content = entity.content.ifEmpty { if (toolCalls.isEmpty()) "" else null }
                ChatMessage.assistant(content, toolCalls)
            }
            "tool" -> ChatMessage.tool(
                toolCallId = entity.toolCallId.orEmpty(),
                content = ToolResultTruncator.truncateForModel(entity.content, maxToolResultTokens),
            )
            else -> {
                // History attachments are sent only as text placeholders. Image pixels are re-sent
                // only for the current message.
                val content = buildString {
                    if (entity.content.isNotEmpty()) append(entity.content)
                    if (attachments.isNotEmpty()) {
                        if (isNotEmpty()) append("\n\n")
                        attachments.forEachIndexed { index, a ->
                            if (index > 0) append('\n')
                            // Falls back to the full path when the file name part is blank.
                            val name = File(a.path).name.ifBlank { a.path }
                            val desc = a.visionCaption?.takeIf { it.isNotBlank() } ?: "历史附件未保留图片像素"
                            append("[历史附件($name, ${a.mime}): $desc]")
                        }
                    }
                }
                ChatMessage.user(content)
            }
        }
    }

    private suspend fun buildCurrentUserChatMessage(
        current: MessageEntity,
        attachments: List<AttachmentEntity>,
        memorySnapshotText: String,
    ): ChatMessage {
        val parts = mutableListOf<MessageContentPart>()
        val textContent = buildString {
            if (memorySnapshotText.isNotEmpty()) {
                append("【记忆与硬事实快照】\n")
                append(memorySnapshotText)
                // The snapshot and input labels are added only when a snapshot exists, separating
                // it from the user's own text.
                append("\n\n【本轮用户输入】\n")
            }
            append(current.content)
        }
        // Text is empty only when there is no snapshot and the message content is empty.
        if (textContent.isNotEmpty()) {
            parts += MessageContentPart.Text(textContent)
        }
        attachments.forEach { attachment ->
            val mime = attachment.mime
            // Image detection is a case-insensitive MIME prefix check. Other attachments become
            // text descriptions.
            if (mime.startsWith("image/", ignoreCase = true)) {
                val imagePart = imageEncoder.encodeImage(attachment)
                if (imagePart != null) {
                    parts += imagePart
                } else {
                    // 图片编码失败时降级为文本：
                    // 1. 优先使用 visionCaption（视觉描述）作为降级文本注入
                    // 2. 若 caption 也为空，注入图片无法读取的标记文本
                    val caption = attachment.visionCaption
                    // When encoding returns null, the vision caption is used if present, otherwise
                    // a file-name marker.
                    val degradedText = if (!caption.isNullOrBlank()) {
                        "[图片描述: $caption]"
                    } else {
                        "[图片文件无法读取: ${File(attachment.path).name}]"
                    }
                    parts += MessageContentPart.Text(degradedText)
                }
            } else {
                // Non-image attachments show the file name and MIME type, plus the caption when it
                // is not blank.
                val name = File(attachment.path).name.ifBlank { attachment.path }
                val textDesc = buildString {
                    append("[附件: $name ($mime)]")
                    attachment.visionCaption?.takeIf { it.isNotBlank() }?.let {
                        append(" — ")
                        append(it)
                    }
                }
                parts += MessageContentPart.Text(textDesc)
            }
        }
        // A lone text part collapses to a plain string message. Text plus one encoded image gives
        // two parts and the multipart form.
        return when {
            parts.isEmpty() -> ChatMessage.user("")
            parts.size == 1 && parts.first() is MessageContentPart.Text -> ChatMessage.user((parts.first() as MessageContentPart.Text).text)
            else -> ChatMessage.user(parts)
        }
    }

    /**
     * For multipart messages the prefix is inserted as the first text part. Otherwise it is
     * prepended to the content, with null content read as an empty string.
     */
    private fun prependSnapshotToMessage(msg: ChatMessage, snapshot: String): ChatMessage {
        val prefix = "【记忆与硬事实快照】\n$snapshot\n\n【本轮用户输入】\n"
        if (msg.parts.isNotEmpty()) {
            val newParts = listOf(MessageContentPart.Text(prefix)) + msg.parts
            return ChatMessage.user(newParts)
        }
        return ChatMessage.user(prefix + (msg.content ?: ""))
    }

    companion object {
        /**
         * `ignoreUnknownKeys` lets stored tool-call JSON with extra fields still decode.
         */
        private val defaultJson = Json { ignoreUnknownKeys = true }
    }
}
