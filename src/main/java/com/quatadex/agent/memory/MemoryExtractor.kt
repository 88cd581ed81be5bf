/*
 * Runs after each chat turn in two steps. It first checks whether a completed assistant reply
 * claims to have saved a memory while no live main_agent memory op was logged during the turn, and
 * if so publishes a signal. It then extracts memories from messages past the thread's
 * lastExtractedMsgId cursor. For extraction it sends a transcript to the LLM, parses the JSON
 * reply, and drops facts and memories that fail the scope, kind or safety checks. The rest goes to
 * MemoryWriter in one batch, together with the cursor move.
 */
package com.quatadex.agent.memory

import com.quatadex.agent.chat.PromptRepository
import com.quatadex.agent.chat.TurnCompletionHook
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.data.db.dao.ThreadDao
import com.quatadex.agent.llm.LlmClient
import com.quatadex.agent.llm.LlmConfigProvider
import com.quatadex.agent.llm.dto.ChatMessage
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.llm.dto.RequestPriority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * 自动记忆提取器。
 */
class MemoryExtractor(
    private val threadDao: ThreadDao,
    private val messageDao: MessageDao,
    private val memoryDao: MemoryDao,
    private val memoryWriter: MemoryWriter,
    private val safetyScanner: SafetyScanner,
    private val llmClient: LlmClient,
    private val llmConfigProvider: LlmConfigProvider,
    private val promptRepository: PromptRepository,
    private val lightModelIdProvider: suspend () -> String = { "" },
    private val clock: Clock = SystemWallClock,
    private val json: Json = defaultJson,
) : TurnCompletionHook {

    // Holds only the latest missed-save signal. A newer one overwrites it, and null means none is
    // pending.
    private val _missedSaveSignals = MutableStateFlow<MissedMemorySaveSignal?>(null)
    val missedSaveSignals: StateFlow<MissedMemorySaveSignal?> = _missedSaveSignals.asStateFlow()

    // Clears the pending signal; a later turn can raise a new one.
    fun dismissMissedSaveSignal() {
        _missedSaveSignals.value = null
    }

    override suspend fun onTurnCompleted(
        threadId: Long,
        userMessageId: Long,
        assistantMessageId: Long?,
        clientId: Long?,
    ) {
        // The missed-save check runs before extraction and only when the turn produced an
        // assistant message.
        if (assistantMessageId != null) checkMissedSave(threadId, userMessageId, assistantMessageId)
        extractPendingForThread(threadId)
    }

    suspend fun checkMissedSave(
        threadId: Long,
        userMessageId: Long,
        assistantMessageId: Long,
    ): MissedMemorySaveSignal? {
        // Returns null unless the reply exists, has status "complete" and contains a save claim.
        val assistant = messageDao.getById(assistantMessageId) ?: return null
        if (assistant.status != "complete") return null
        if (!containsMemorySaveClaim(assistant.content)) return null

        // The window starts at the user message's creation time, or at the assistant's if the user
        // message is gone.
        val userCreatedAt = messageDao.getById(userMessageId)?.createdAt ?: assistant.createdAt
        // One past now, so an op stamped in this same millisecond still falls inside a window
        // whose upper end is exclusive.
        val turnEndExclusive = clock.nowMillis() + 1
        // Only main_agent ops that were not undone back the claim. The extractor's own
        // "memory_extractor" writes never count.
        val mainAgentOps = memoryDao.listOpsBetween(userCreatedAt, turnEndExclusive)
            .filter { it.undoneAt == null && it.actor == "main_agent" }

        if (mainAgentOps.isNotEmpty()) return null

        // The snippet is the first 80 characters of the reply.
        val signal = MissedMemorySaveSignal(
            threadId = threadId,
            assistantMessageId = assistantMessageId,
            replySnippet = assistant.content.take(80),
            detectedAtMillis = clock.nowMillis(),
        )
        _missedSaveSignals.value = signal
        return signal
    }

    suspend fun extractPendingForThread(threadId: Long): CommitResult? {
        var lastResult: CommitResult? = null
        val initialThread = threadDao.getById(threadId) ?: return null
        // This first count of messages past the cursor decides how many rounds to run.
        val pendingCount = messageDao.countAfter(
            threadId,
            initialThread.lastExtractedMsgId,
        )
        if (pendingCount <= 0) return null
        // With 120 pending (more than 50) it runs 3 rounds of up to 40 messages. With 50 pending
        // it runs one round, and the rest waits for a later turn.
        val priorityRounds = if (pendingCount > PRIORITY_BACKLOG_THRESHOLD) MAX_PRIORITY_PASSES else 1
        repeat(priorityRounds) {
            // Re-read each round because the previous commit moved the cursor.
            val thread = threadDao.getById(threadId) ?: return lastResult
            val after = thread.lastExtractedMsgId
            // Filtering happens before take(40), and the cursor later jumps to the last kept id.
            // Any skipped messages before that id are never revisited.
            val pending = messageDao.listAfterAsc(threadId, after)
                .filter { it.status == "complete" && (it.role == "user" || it.role == "assistant") && it.content.isNotBlank() }
                .take(MAX_MESSAGES_PER_BATCH)

            // Returns when no kept messages remain.
            if (pending.isEmpty()) return lastResult

            val llmConfig = llmConfigProvider.getConfig()
            // A route counts as usable only if it is enabled, has a model id and its channel
            // resolves to a non-blank key.
            val hasRouteRuntime = llmConfig.routing.activeProfile().routes.any { route ->
                route.enabled &&
                    route.modelId.isNotBlank() &&
                    llmConfig.resolveChannelApiKey(route.channelId).isNotBlank()
            }
            // With no demo model, no usable route and no base URL or default model, it stops
            // without moving the cursor, so the next turn retries.
            if (!llmConfig.useDemoModel &&
                !hasRouteRuntime &&
                (llmConfig.baseUrl.isBlank() || llmConfig.defaultChatModel.isBlank())
            ) {
                return lastResult
            }

            val prompt = promptRepository.loadPrompt(EXTRACTION_PROMPT_FILE)
            // Tells the model whether this is a global thread, where facts are not allowed, or a
            // client thread.
            val scopeDescriptor = if (thread.clientId == null) {
                "当前线程类型：全局助手窗口（仅允许 global 记忆，facts 必须为空）"
            } else {
                "当前线程类型：客户专属窗口（clientId=${thread.clientId}）"
            }
            // Each line looks like "[#42 用户]: text". Any role other than user is labelled as the
            // assistant.
            val transcript = pending.joinToString("\n") { message ->
                val speaker = if (message.role == "user") "用户" else "助手"
                "[#${message.id} $speaker]: ${message.content}"
            }

            // A failed call ends the run with the earlier result and leaves this round's cursor
            // unmoved.
            val llmOut = runCatching {
                llmClient.complete(
                    ChatRequest(
                        model = lightModelIdProvider().trim(),
                        messages = listOf(
                            ChatMessage.system(prompt),
                            ChatMessage.user("$scopeDescriptor\n\n$transcript"),
                        ),
                        temperature = 0.0,
                        priority = RequestPriority.BACKGROUND,
                    ),
                )
            }.getOrElse { return lastResult }

            // Unparseable output also stops without moving the cursor, so the same messages are
            // sent again later.
            val parsed = parseExtractionOutput(llmOut.content) ?: return lastResult
            val batchId = newBatchId()
            val commitAt = clock.nowMillis()
            // The command list may be empty. It is still submitted so the cursor moves past these
            // messages.
            val commands = buildValidatedCommands(
                parsed = parsed,
                threadClientId = thread.clientId,
                batchId = batchId,
                sourceRef = "thread:${thread.id}:msg:${pending.first().id}-${pending.last().id}",
                now = commitAt,
            )
            // Sends the cursor value read this round next to the new one, and keeps only the last
            // round's result.
            lastResult = memoryWriter.submit(
                CommitBatchCommand(
                    batchId = batchId,
                    commands = commands,
                    extractionCursor = ExtractionCursorAdvance(
                        threadId = thread.id,
                        expectedLastExtractedMsgId = thread.lastExtractedMsgId,
                        newLastExtractedMsgId = pending.last().id,
                    ),
                ),
            )
        }
        return lastResult
    }

    // Strips a leading ```json or ``` fence and a trailing fence. Without a fence, it keeps the
    // text from the first '{' to the last '}', so "Sure: {...} ok" becomes "{...}". Any decode
    // error returns null.
    internal fun parseExtractionOutput(rawContent: String): ExtractionOutputDto? {
        var trimmed = rawContent.trim()
        if (trimmed.isEmpty()) return null
        if (trimmed.startsWith("```")) trimmed = trimmed
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
        else {
            val start = trimmed.indexOf('{')
            val end = trimmed.lastIndexOf('}')
            if (start >= 0 && end > start) trimmed = trimmed.substring(start, end + 1)
        }
        return runCatching { json.decodeFromString(ExtractionOutputDto.serializer(), trimmed) }.getOrNull()
    }

    private fun buildValidatedCommands(
        parsed: ExtractionOutputDto,
        threadClientId: Long?,
        batchId: String,
        sourceRef: String,
        now: Long,
    ): List<MemoryCommand> = buildList {
        // Facts are only kept for client threads and are dropped in global threads.
        if (threadClientId != null) {
            for (fact in parsed.facts) {
                val key = fact.factKey.trim()
                val value = fact.valueText.trim()
                if (key.isEmpty() || value.isEmpty()) continue
                // Any scan result other than Safe drops the fact.
                if (safetyScanner.scanForWrite(value) !is SafetyScanResult.Safe) continue
                add(
                    UpsertClientFactCommand(
                        batchId = batchId,
                        actor = "memory_extractor",
                        clientId = threadClientId,
                        factKey = key,
                        valueText = value,
                        valueDecimal = fact.valueDecimal?.trim()?.ifEmpty { null },
                        unit = fact.unit?.trim()?.ifEmpty { null },
                        sourceRef = sourceRef,
                        reason = fact.reason.ifBlank { "对话自动提取硬事实" },
                        confidence = normalizeConfidence(fact.confidence),
                    ),
                )
            }
        }

        for (item in parsed.memories) {
            val content = item.content.trim()
            if (content.isEmpty()) continue
            if (safetyScanner.scanForWrite(content) !is SafetyScanResult.Safe) continue

            // In a global thread, items not scoped "global" are skipped. In a client thread, every
            // scope other than "global" becomes "client".
            val scope = when {
                threadClientId == null -> {
                    if (item.scope != "global") continue
                    "global"
                }
                else -> {
                    if (item.scope == "global") "global" else "client"
                }
            }

            // The kind must match the final scope. For example, a "progress" item scoped "global"
            // is rejected.
            val kindAllowed = when (scope) {
                "global" -> item.kind in ALLOWED_GLOBAL_KINDS
                "client" -> threadClientId != null && item.kind in ALLOWED_CLIENT_KINDS
                else -> false
            }
            if (!kindAllowed) continue

            val level = inferLevel(item.kind)
            // Zero, negative or missing days mean no expiry. Seven days gives now + 604,800,000
            // ms.
            val validUntil = item.validUntilDays
                ?.takeIf { it > 0 }
                ?.let { now + it * MILLIS_PER_DAY }

            add(
                CreateMemoryItemCommand(
                    batchId = batchId,
                    actor = "memory_extractor",
                    scope = scope,
                    clientId = if (scope == "client") threadClientId else null,
                    level = level,
                    kind = item.kind,
                    content = content,
                    confidence = normalizeConfidence(item.confidence),
                    pinned = item.pinned,
                    validUntil = validUntil,
                    sourceRef = sourceRef,
                    reason = item.reason.ifBlank { "对话自动提取记忆" },
                ),
            )
        }
    }

    // Any unrecognised or blank value falls back to "agent_inferred".
    private fun normalizeConfidence(raw: String): String = when (raw.trim()) {
        "user_explicit" -> "user_explicit"
        "user_confirmed" -> "user_confirmed"
        else -> "agent_inferred"
    }

    // Level 1 is for progress and commitment, level 2 for client_profile, and level 3 for
    // everything else, including all global kinds.
    private fun inferLevel(kind: String): Int = when (kind) {
        "progress", "commitment" -> 1
        "client_profile" -> 2
        else -> 3
    }

    companion object {
        const val EXTRACTION_PROMPT_FILE = "extraction_v1.md"
        internal const val PRIORITY_BACKLOG_THRESHOLD = 50
        private const val MAX_MESSAGES_PER_BATCH = 40
        private const val MAX_PRIORITY_PASSES = 3
        private const val MILLIS_PER_DAY = 86_400_000L

        private val ALLOWED_GLOBAL_KINDS = setOf("owner_style", "company_rule", "domain_experience")
        private val ALLOWED_CLIENT_KINDS = setOf("client_profile", "commitment", "progress")

        /**
         * Matches a fixed set of Chinese phrases claiming something was remembered, recorded or
         * filed. A match anywhere in the reply counts.
         */
        private val SAVE_CLAIM_REGEX =
            "(已为您?记住|我已经?记下|我记下来了|已为您?记录|帮您记好了|已更新.{0,12}档案|已存入.{0,8}记忆|已记入档案)"
                .toRegex()

        /**
         * Ignores unknown keys and accepts lenient syntax, so extra or loosely formatted fields in
         * model output still decode.
         */
        private val defaultJson = Json { ignoreUnknownKeys = true; isLenient = true }

        fun containsMemorySaveClaim(assistantText: String): Boolean =
            assistantText.contains(SAVE_CLAIM_REGEX)
    }
}
