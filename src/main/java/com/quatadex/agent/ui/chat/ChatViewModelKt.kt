/*
 * Turns stored chat rows and live generation state into the chat screen's timeline. Messages are
 * grouped into user turns, and each turn's tool results are decoded into quote, export, sketch and
 * reply-option cards that attach to that turn's last shown assistant reply. Compaction dividers
 * are placed after the message they cut off at. Alongside sit a client-status label mapper, a
 * lenient tool-call parser used by the message builder, and a throttle for streaming turn state.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.chat.TurnState
import com.quatadex.agent.chat.UnverifiedAmountDetector
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.data.db.entity.QuoteEntity
import com.quatadex.agent.tools.ToolDisplay
import com.quatadex.agent.tools.builtin.QuoteExportDisplay
import com.quatadex.agent.tools.builtin.QuoteExportToolCodec
import com.quatadex.agent.tools.builtin.QuoteResultDisplay
import com.quatadex.agent.tools.builtin.QuoteToolResultCodec
import com.quatadex.agent.tools.builtin.ReplyOptionsDisplay
import com.quatadex.agent.tools.builtin.ReplyOptionsParser
import com.quatadex.agent.tools.builtin.SketchResultDisplay
import com.quatadex.agent.tools.builtin.SketchToolCodec
import com.quatadex.agent.ui.components.CompactionDividerUiModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.transformLatest
import kotlinx.serialization.json.Json

/**
 * When there are no events, messages keep their input order; otherwise they are sorted by id. Each
 * divider follows the last message whose id is at most its cutoff. For example, with messages 3, 5
 * and 9, a cutoff of 6 lands after 5, while a cutoff of 2 maps to a null key and is never emitted.
 */
internal fun buildChatTimelineEntries(
    messages: List<ChatMessageItem>,
    compactionEvents: List<CompactionDividerUiModel>,
): List<ChatTimelineEntry> {
    if (messages.isEmpty()) return emptyList()
    if (compactionEvents.isEmpty()) return messages.map(ChatTimelineEntry::Message)

    val sortedMessages = messages.sortedBy { it.id }
    // Sorting by cutoff first keeps several dividers that attach to the same message in cutoff
    // order.
    val dividersByMessageId = compactionEvents
        .sortedBy { it.cutoffMsgId }
        .groupBy { event ->
            sortedMessages.lastOrNull { it.id <= event.cutoffMsgId }?.id
        }

    return buildList(sortedMessages.size + compactionEvents.size) {
        for (message in sortedMessages) {
            add(ChatTimelineEntry.Message(message))
            dividersByMessageId[message.id].orEmpty().forEach { divider ->
                add(ChatTimelineEntry.CompactionMarker(divider))
            }
        }
    }
}

/**
 * Any status not listed is returned unchanged as its own label.
 */
internal fun formatClientStatusLabel(status: String): String = when (status) {
    "following" -> "跟进中"
    "in_progress" -> "施工中"
    "completed" -> "已结案"
    "lost" -> "已流失"
    else -> status
}

/**
 * Stored tool calls may carry fields that PersistedToolCallItem lacks, and ignoreUnknownKeys keeps
 * those extra fields from failing the decode.
 */
private val toolCallsLenientJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * 解析持久化的 toolCallsJson 为结构化 [PersistedToolCallItem] 列表。
 *
 * 为空或无法解析时返回空列表。
 */
internal fun parsePersistedToolCalls(toolCallsJson: String?): List<PersistedToolCallItem> {
    val trimmed = toolCallsJson?.trim().orEmpty()
    if (trimmed.isEmpty()) return emptyList()
    // Malformed JSON, or JSON that is not a list, yields an empty list instead of an exception.
    return runCatching {
        toolCallsLenientJson.decodeFromString<List<PersistedToolCallItem>>(trimmed)
    }.getOrDefault(emptyList())
}

internal fun buildAnnotatedChatMessages(
    rawMessages: List<MessageEntity>,
    streamingMessageId: Long? = null,
    isGenerating: Boolean = false,
    liveDisplays: List<ToolDisplay> = emptyList(),
    clientQuotesMap: Map<Long, QuoteEntity> = emptyMap(),
): List<ChatMessageItem> {
    if (rawMessages.isEmpty()) return emptyList()

    val sortedMessages = rawMessages.sortedBy { it.id }

    // 将消息按用户轮次分组：每条 user 消息开启新的一组
    val groups = buildList<MutableList<MessageEntity>> {
        for (message in sortedMessages) {
            // The isEmpty() check puts rows that come before the first user message into a leading
            // group of their own.
            if (message.role == "user" || isEmpty()) {
                add(mutableListOf(message))
            } else {
                last().add(message)
            }
        }
    }

    // liveDisplays 里最后一个 ReplyOptionsDisplay 可能属于当前生成中的 assistant
    val liveReplyOptions = liveDisplays.filterIsInstance<ReplyOptionsDisplay>().lastOrNull()

    return groups.flatMap { group ->
        // 构建 toolCallId -> 结果文本、toolCallId -> 工具名 的映射
        val toolResultsById = group
            .filter { it.role == "tool" && !it.toolCallId.isNullOrBlank() }
            .associate { it.toolCallId!! to it.content }
        // Only complete assistant rows supply tool names. A tool row whose call came from an
        // unfinished assistant gets no name, so only the sketch decode below applies to it.
        val toolNamesById = group
            .filter { it.role == "assistant" && it.status == "complete" }
            .flatMap { parsePersistedToolCalls(it.toolCallsJson) }
            .associate { it.id to it.name }

        // 从本组成功的 quote_calculate / 草图 / 导出 / 回复按钮 工具结果中提取结构化卡片数据
        val quoteDisplays = mutableListOf<QuoteResultDisplay>()
        val exportDisplays = mutableListOf<QuoteExportDisplay>()
        val sketchDisplays = mutableListOf<SketchResultDisplay>()
        var replyOptionsFromDb: ReplyOptionsDisplay? = null
        group.forEach { message ->
            if (message.role == "tool" && message.status == "complete") {
                val toolName = toolNamesById[message.toolCallId]
                if (toolName == "quote_calculate") {
                    QuoteToolResultCodec.decodeOrNull(message.content)?.let { display ->
                        quoteDisplays += syncQuoteDisplayModel(display, clientQuotesMap)
                    }
                }
                if (toolName == "quote_export_pdf" || toolName == "quote_export_xlsx") {
                    QuoteExportToolCodec.decodeOrNull(message.content)?.let { exportDisplays += it }
                }
                // Sketch decoding runs on every complete tool row, whatever its tool name.
                SketchToolCodec.decodeOrNull(message.content)?.let { sketchDisplays += it }
            }
            // 从 assistant 消息的 toolCallsJson 中提取 present_reply_options 的参数
            if (message.role == "assistant") {
                parsePersistedToolCalls(message.toolCallsJson)
                    .forEach { item ->
                        if (item.name == "present_reply_options") {
                            val result = toolResultsById[item.id].orEmpty()
                            // A result starting with this prefix counts as pending and is skipped.
                            // A missing result becomes an empty string, which does not count as
                            // pending. Later calls in the turn override earlier ones, and a failed
                            // parse keeps the previous value.
                            val isPending = result.startsWith("工具 'present_reply_options'")
                            if (!isPending) {
                                replyOptionsFromDb = ReplyOptionsParser.parseRawJson(item.arguments) ?: replyOptionsFromDb
                            }
                        }
                    }
            }
        }

        // 只有真正正在流式输出同一轮的 assistant 才接管 live 选项。
        val replyOptions = when {
            // Live options win only when the streaming message belongs to this group; isGenerating
            // is not checked here.
            liveReplyOptions != null &&
                streamingMessageId != null &&
                group.any { it.id == streamingMessageId } -> liveReplyOptions
            else -> replyOptionsFromDb
        }

        // 只过滤空内容且带 toolCallsJson 的 assistant 占位（正在流式输出的那条除外）；
        // tool 消息不展示。
        val filteredGroup = group.filter { msg ->
            when {
                msg.role == "user" -> true
                // An assistant row is dropped only when its content is blank and it has tool
                // calls, unless it is the row currently being generated.
                msg.role == "assistant" -> !(msg.content.isBlank() && !msg.toolCallsJson.isNullOrBlank()) || (isGenerating && msg.id == streamingMessageId)
                else -> false
            }
        }
        
        // 每轮只有最后一条 assistant 消息展示附加卡片（报价/导出/草图/回复选项）
        val lastAssistantId = filteredGroup.lastOrNull { it.role == "assistant" }?.id
        
        filteredGroup.map { message ->
            if (message.role == "user") {
                ChatMessageItem(
                    id = message.id,
                    role = message.role,
                    content = message.content,
                    status = message.status,
                    createdAt = message.createdAt,
                )
            } else {
                val isTargetAssistant = message.id == lastAssistantId
                // The unverified-amount badge is withheld from the message still streaming and
                // from any message whose status is not complete.
                val isStreamingMessage = isGenerating && message.id == streamingMessageId
                ChatMessageItem(
                    id = message.id,
                    role = message.role,
                    content = message.content,
                    status = message.status,
                    createdAt = message.createdAt,
                    quotes = if (isTargetAssistant) quoteDisplays.toList() else emptyList(),
                    quoteExports = if (isTargetAssistant) exportDisplays.toList() else emptyList(),
                    sketches = if (isTargetAssistant) sketchDisplays.distinctBy { it.filePath } else emptyList(),
                    replyOptions = if (isTargetAssistant) replyOptions else null,
                    showUnverifiedAmountBadge = !isStreamingMessage &&
                        message.status == "complete" &&
                        UnverifiedAmountDetector.shouldShowUnverifiedBadge(
                            replyText = message.content,
                            quoteCalculateSucceededInTurn = quoteDisplays.isNotEmpty(),
                        ),
                )
            }
        }
    }.let { messages ->
        // 将全部消息中最后一条 assistant 消息标记为 isLastAssistant
        val lastAssistantMessageId = messages.lastOrNull { it.role == "assistant" }?.id
        // The isLastAssistant flag goes on the last assistant item across all turns, not one per turn.
        if (lastAssistantMessageId != null) {
            messages.map { message ->
                if (message.id == lastAssistantMessageId) message.copy(isLastAssistant = true)
                else message
            }
        } else {
            messages
        }
    }
}

/**
 * Only sentToClient is refreshed from the stored quote. A display with no quoteId, or one whose id
 * is not in the map, is returned as is.
 */
internal fun syncQuoteDisplayModel(
    display: QuoteResultDisplay,
    clientQuotesMap: Map<Long, QuoteEntity>,
): QuoteResultDisplay {
    val quote = display.quoteId?.let { clientQuotesMap[it] } ?: return display
    return if (quote.sentToClient != display.sentToClient) display.copy(sentToClient = quote.sentToClient) else display
}

/**
 * Non-Streaming states pass straight through and reset the tracking. A Streaming state for the
 * same message and tool, arriving within the window, waits out the rest of the window. Because
 * transformLatest cancels that wait when a newer state arrives, only the latest state of a burst
 * is emitted. For example, with a 100 ms window and the last emit at 1000, a state at 1030 waits
 * 70 ms. If another arrives at 1050, the first is dropped and the new one waits 50 ms.
 */
internal fun Flow<TurnState>.throttleStreaming(
    windowMs: Long,
    clock: Clock,
): Flow<TurnState> {
    // A zero or negative window turns throttling off and returns the source flow unchanged.
    if (windowMs <= 0L) return this
    // 节流状态在同一次 throttleStreaming 调用内共享，transformLatest 重启 lambda 时保留
    var lastStreamingEmitAt = 0L
    // Starting at -1 makes the first Streaming state count as a new message, unless its messageId
    // is itself -1.
    var lastMessageId = -1L
    var lastToolName: String? = null
    return transformLatest { state ->
        if (state !is TurnState.Streaming) {
            lastStreamingEmitAt = 0L
            lastMessageId = -1L
            lastToolName = null
            emit(state)
            return@transformLatest
        }

        val now = clock.nowMillis()
        val isNewMessage = state.messageId != lastMessageId
        val isToolTransition = state.activeToolName != lastToolName
        
        // 只有同一条消息且在节流窗口内的状态更新才会被节流。
        // 新消息开始或工具状态变化的第一条事件将被立即放行。
        if (!isNewMessage && !isToolTransition && now - lastStreamingEmitAt < windowMs) {
            delay(windowMs - (now - lastStreamingEmitAt))
        }
        
        // The clock is read again after the delay, so the stamp records the actual emit time
        // rather than the arrival time.
        lastStreamingEmitAt = clock.nowMillis()
        lastMessageId = state.messageId
        lastToolName = state.activeToolName
        emit(state)
    }
}

// 合并 17 个 Flow 的最新值为数组后交给 transform
private inline fun <R> combine(
    f1: Flow<*>,
    f2: Flow<*>,
    f3: Flow<*>,
    f4: Flow<*>,
    f5: Flow<*>,
    f6: Flow<*>,
    f7: Flow<*>,
    f8: Flow<*>,
    f9: Flow<*>,
    f10: Flow<*>,
    f11: Flow<*>,
    f12: Flow<*>,
    f13: Flow<*>,
    f14: Flow<*>,
    f15: Flow<*>,
    f16: Flow<*>,
    f17: Flow<*>,
    crossinline transform: (Array<Any?>) -> R,
): Flow<R> = combine(
    listOf(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15, f16, f17),
) { values -> transform(values) }
