/*
 * Turns one inbox session into a Markdown archive note and a set of client memory commands, using
 * a single background LLM call. archiveSession loads the session's items and checks that it is
 * ready. It builds the prompt input, calls the model and records token usage, then parses the
 * reply into a summary, facts and memories. Inside one BackupPublication.commit block it writes
 * the note, submits the memory batch and marks the items archived. Any non-cancellation error goes
 * to handleSessionFailure, which gives every ready item a retry, deferral or failure state from
 * Stage2ErrorPolicy.
 */
package com.quatadex.agent.inbox.stage2

import com.quatadex.agent.chat.PromptRepository
import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.log.Logger
import com.quatadex.agent.core.settings.AppSettings
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.storage.BackupPublication
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.inbox.BudgetGuard
import com.quatadex.agent.kb.KbWriteResult
import com.quatadex.agent.llm.LlmClient
import com.quatadex.agent.llm.LlmConfigProvider
import com.quatadex.agent.llm.TokenEstimator
import com.quatadex.agent.llm.dto.ChatMessage
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.llm.dto.RequestPriority
import com.quatadex.agent.memory.CommitBatchCommand
import com.quatadex.agent.memory.CreateMemoryItemCommand
import com.quatadex.agent.memory.MemoryCommand
import com.quatadex.agent.memory.MemoryCommitResult
import com.quatadex.agent.memory.MemoryWriter
import com.quatadex.agent.memory.SafetyScanResult
import com.quatadex.agent.memory.SafetyScanner
import com.quatadex.agent.memory.UpsertClientFactCommand
import com.quatadex.agent.memory.newBatchId
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json

/**
 * Stage 2b 批量后台归档。
 *
 * 按 sessionId 将多条 extracted 收件条目合并为一份 Markdown 归档，
 * 并通过单次 LLM 调用导出结构化事实+记忆，经 MemoryWriter 提交。
 */
class BatchArchiver(
    private val persistence: Stage2Persistence,
    private val kbStorage: Stage2KbStorage,
    private val memoryWriter: MemoryWriter,
    private val llmClient: LlmClient,
    private val llmConfigProvider: LlmConfigProvider,
    private val promptRepository: PromptRepository,
    private val settingsRepository: SettingsRepository,
    private val budgetGuard: BudgetGuard,
    private val safetyScanner: SafetyScanner = SafetyScanner(),
    private val clock: Clock = SystemWallClock,
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val logger: Logger? = null,
    private val baseBackoffMs: Long = Stage2ErrorPolicy.DEFAULT_BASE_BACKOFF_MS,
    private val json: Json = defaultJson,
) {
    /**
     * 归档一个会话的所有 extracted 条目。
     *
     * 会话中仍有 `stage=received` 的条目时跳过；归档后将 extracted 条目标记为 archived。
     */
    suspend fun archiveSession(sessionId: String): BatchArchiveOutcome {
        // Sorting by sourceTime and then id gives a fixed order, so items with equal timestamps
        // are numbered the same way in the prompt and in the note on every run.
        val allItems = persistence.listBySession(sessionId)
            .sortedWith(compareBy<InboxItemEntity> { it.sourceTime }.thenBy { it.id })
        if (allItems.isEmpty()) {
            return BatchArchiveOutcome.Skipped("会话无条目：$sessionId")
        }
        // A single item still waiting for extraction holds back the whole session, so a partial
        // session is never archived.
        if (allItems.any { it.stage == "received" }) {
            return BatchArchiveOutcome.Skipped("会话仍有待提取条目：$sessionId")
        }
        // Items without a clientId are left out here, so they are never archived or retried by
        // this method.
        val extractedItems = allItems.filter {
            it.stage == "extracted" && it.clientId != null
        }
        if (extractedItems.isEmpty()) {
            return BatchArchiveOutcome.Skipped("会话无可归档的已提取条目：$sessionId")
        }
        // The session is archived for the client of its first extracted item only. Extracted items
        // of other clients in the same session keep their stage and wait for a later run.
        val clientId = requireNotNull(extractedItems.first().clientId)
        // Items this client already archived are fed to the model and copied into the note again,
        // so the note covers the whole session. Only the extracted ones change stage below.
        val clientItems = allItems.filter {
            it.clientId == clientId &&
                (it.stage == "extracted" || it.stage == "archived")
        }
        val client = persistence.getClientById(clientId)

        // One timestamp is used for the failure schedule, the memory expiry and the path fallback,
        // so all of them agree for this run.
        val nowMillis = clock.nowMillis()
        val effectiveSettings = settingsRepository.getCurrentSettings()
        return try {
            // The boolean half of the pair is ignored here; only the model id reaches the request.
            val (model, _) = requireConfiguredArchiveModel(effectiveSettings)
            // The budget check runs before the model call, so a budget error is routed to
            // handleSessionFailure without spending tokens.
            budgetGuard.requireTokens(effectiveSettings)
            val prompt = loadArchivePrompt()
            val userInput = buildArchiveUserInput(
                client = client,
                clientId = clientId,
                sessionId = sessionId,
                items = clientItems,
            )
            val promptRequest = ChatRequest(
                model = model,
                messages = listOf(
                    ChatMessage.system(prompt),
                    ChatMessage.user(userInput),
                ),
                temperature = 0.1,
                priority = RequestPriority.BACKGROUND,
            )
            val promptResult = llmClient.complete(promptRequest)
            // If the client reports zero tokens in total, usage is estimated from the input plus
            // reply text, plus 100. For example, 0 prompt and 0 completion tokens with an estimate
            // of 850 gives 950.
            val usedTokens = (
                (promptResult.promptTokens + promptResult.completionTokens).toLong()
                    .takeIf { it > 0L }
                    ?: (TokenEstimator.estimateText(userInput + promptResult.content) + 100L)
                )
            budgetGuard.recordTokenUsage(usedTokens)

            val parsed = parseArchiveOutput(promptResult.content)
            // This takes the earliest source time among the client's items and uses it for the
            // file date and the note heading.
            val primaryTime = clientItems
                .minOfOrNull { it.sourceTime }
                ?: nowMillis
            val relativePath = buildArchiveRelativePath(clientId, sessionId, primaryTime)

            val fullMarkdown = buildFullMarkdownDocument(
                client = client,
                clientId = clientId,
                sessionId = sessionId,
                primaryTimeMillis = primaryTime,
                summaryMarkdown = parsed.markdown,
                items = clientItems,
            )

            // 在 BackupPublication.commit 中写入归档文件、提交记忆并更新条目状态。
            BackupPublication.commit {
                // A Denied or NeedsConfirmation result throws, which skips the memory writes and
                // the stage updates and lands in the outer catch.
                when (val writeResult = kbStorage.writeSessionNote(clientId, relativePath, fullMarkdown)) {
                    is KbWriteResult.Success -> Unit
                    is KbWriteResult.Denied -> throw AppError.Content("写入客户归档目录被拒绝：${writeResult.reason}")
                    is KbWriteResult.NeedsConfirmation -> throw AppError.Content("归档写入需要确认：${writeResult.reason}")
                }

                val batchId = newBatchId()
                val commands = buildMemoryCommands(
                    parsed = parsed,
                    clientId = clientId,
                    batchId = batchId,
                    sourceRef = "inbox:$relativePath",
                    now = nowMillis,
                )
                // When the model returned no usable facts or memories, no batch is submitted, and
                // the note is still written and the items archived.
                if (commands.isNotEmpty()) {
                    val memoryResult = memoryWriter.submit(
                        CommitBatchCommand(batchId = batchId, commands = commands),
                    )
                    // A rejected memory batch is only logged. The note stays written and the items
                    // are still marked archived.
                    if (memoryResult is MemoryCommitResult.Rejected) {
                        logger?.w(TAG, "Stage2b 记忆写入部分拒绝(${memoryResult.reason})，仍完成文件归档")
                    }
                }

                val archivedItems = extractedItems.filter { it.clientId == clientId }
                for (item in archivedItems) {
                    // extractedText and attempts are kept. A blank extractStatus is set to "done",
                    // and the retry time and error class are cleared.
                    persistence.updateStage2Progress(
                        id = item.id,
                        extractStatus = item.extractStatus.ifBlank { "done" },
                        extractedText = item.extractedText,
                        stage = "archived",
                        attempts = item.attempts,
                        nextAttemptAt = 0L,
                        lastErrorClass = null,
                    )
                }

                // A failure to refresh the overview is logged and swallowed, so it cannot undo an
                // archive that has already succeeded.
                try {
                    kbStorage.refreshClientOverview(clientId)
                } catch (refreshError: Throwable) {
                    logger?.w(TAG, "刷新客户总览失败 clientId=$clientId: ${refreshError.message}")
                }

                BatchArchiveOutcome.Archived(
                    sessionId = sessionId,
                    clientId = clientId,
                    relativePath = relativePath,
                    archivedItemCount = archivedItems.size,
                    writtenCommandCount = commands.size,
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the general catch, so a cancelled coroutine is not
            // recorded as an item failure.
            throw error
        } catch (error: Throwable) {
            // Only the extracted items get failure state; archived items of the same client keep
            // theirs.
            handleSessionFailure(extractedItems, error, nowMillis)
        }
    }

    internal fun buildArchiveRelativePath(clientId: Long, sessionId: String, timestampMillis: Long): String {
        // The date comes from the configured zone, so the same timestamp can fall on different
        // days in different zones.
        val date = Instant.ofEpochMilli(timestampMillis)
            .atZone(zoneId).toLocalDate().format(DATE_COMPACT_FMT)
        // 会话 ID 中的非安全字符替换为下划线；为空时回退为时间戳。
        val slug = SAFE_SESSION_REGEX.replace(sessionId, "_").trim('_')
            .ifEmpty { "session_$timestampMillis" }
            .take(MAX_SESSION_SLUG_LEN)
        // Example: client 7 and session "wx:abc/12" give the slug "wx_abc_12" and the path
        // 01_客户档案/7/沟通记录/<yyyyMMdd>_wx_abc_12.md. A session made only of unsafe characters, such
        // as "###", collapses to "session_<timestampMillis>".
        return "01_客户档案/$clientId/$SUBDIR_COMMUNICATIONS/${date}_$slug.md"
    }

    internal fun parseArchiveOutput(raw: String): ArchivePromptOutputDto {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            return ArchivePromptOutputDto()
        }
        // A fenced reply has its opening fence, with or without a json or JSON tag, and its
        // closing fence removed. Text around the fence is not cut away.
        val jsonText = if (trimmed.startsWith("```")) {
            trimmed.removePrefix("```json")
                .removePrefix("```JSON")
                .removePrefix("```")
                .removeSuffix("```")
                .trim()
        } else {
            // An unfenced reply is cut from the first '{' to the last '}'. If there is no such
            // pair, jsonText is empty and the decode step is skipped.
            val start = trimmed.indexOf('{')
            val end = trimmed.lastIndexOf('}')
            if (start >= 0 && end > start) trimmed.substring(start, end + 1) else ""
        }
        if (jsonText.isNotEmpty()) {
            // Any decode error, including one from a fenced block holding invalid JSON, is
            // swallowed here and leads to the fallback below.
            val decoded = runCatching {
                json.decodeFromString(ArchivePromptOutputDto.serializer(), jsonText)
            }.getOrNull()
            if (decoded != null) {
                return decoded
            }
        }
        // 无法解析为 JSON 时，整段输出作为 Markdown 摘要。
        return ArchivePromptOutputDto(trimmed)
    }

    /**
     * Builds the user message: a header with client, session and item count, then one numbered
     * section per item holding its local time, source, type and text.
     */
    private fun buildArchiveUserInput(
        client: ClientEntity?,
        clientId: Long,
        sessionId: String,
        items: List<InboxItemEntity>,
    ): String = buildString {
        // A known client is shown as its name, plus its community when that is not blank, joined
        // with " · ". An unknown client falls back to its id.
        val clientLabel = client?.let {
            listOfNotNull(it.name, it.community?.takeIf(String::isNotBlank)).joinToString(" · ")
        } ?: "客户#$clientId"
        appendLine("客户：$clientLabel (clientId=$clientId)")
        appendLine("会话 ID：$sessionId")
        appendLine("条目数：${items.size}")
        appendLine()
        items.forEachIndexed { index, item ->
            val time = Instant.ofEpochMilli(item.sourceTime)
                .atZone(zoneId).format(DATETIME_DISPLAY_FMT)
            // The extracted text is used if it is non-empty after trimming. Otherwise the trimmed
            // raw text is used, even when it is empty, and only a null raw text falls back to the
            // bracketed message type.
            val body = item.extractedText?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: item.rawText?.trim()
                ?: "[${item.msgType}]"
            appendLine("## 条目 ${index + 1} | $time | 来源=${item.source} | 类型=${item.msgType}")
            appendLine(body)
            appendLine()
        }
    }.trim()

    /**
     * Builds the note file: a heading with client name and date, session and channel metadata, the
     * model summary if any, then one bullet per item with its time, type and text.
     */
    private fun buildFullMarkdownDocument(
        client: ClientEntity?,
        clientId: Long,
        sessionId: String,
        primaryTimeMillis: Long,
        summaryMarkdown: String,
        items: List<InboxItemEntity>,
    ): String = buildString {
        val dateLabel = Instant.ofEpochMilli(primaryTimeMillis)
            .atZone(zoneId).format(DATE_DISPLAY_FMT)
        val clientName = client?.name ?: "客户#$clientId"
        appendLine("# 沟通归档：$clientName（$dateLabel）")
        appendLine()
        appendLine("- 会话标识：`$sessionId`")
        // Channels are listed once each, in the order they first appear among the time-sorted
        // items.
        appendLine("- 来源渠道：${items.map { it.source }.distinct().joinToString(", ")}")
        appendLine("- 收录条目：${items.size} 条")
        appendLine()
        if (summaryMarkdown.isNotBlank()) {
            appendLine(summaryMarkdown.trim())
            appendLine()
        }
        appendLine("## 原始提取记录")
        for (item in items) {
            val time = Instant.ofEpochMilli(item.sourceTime)
                .atZone(zoneId).format(DATETIME_DISPLAY_FMT)
            val body = item.extractedText?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: item.rawText?.trim()
                ?: "[${item.msgType}]"
            appendLine("- **[$time · ${item.msgType}]** $body")
        }
    }.trimEnd() + "\n"

    /**
     * Converts parsed drafts into memory commands. A draft is dropped if a required field is empty
     * or if a text field the safety scanner checks is not Safe. Other drafts are kept, so a partly
     * bad reply still yields its good items.
     */
    private fun buildMemoryCommands(
        parsed: ArchivePromptOutputDto,
        clientId: Long,
        batchId: String,
        sourceRef: String,
        now: Long,
    ): List<MemoryCommand> {
        val commands = buildList {
            parsed.facts.forEach { draft ->
                val factKey = draft.factKey.trim()
                val valueText = draft.valueText.trim()
                if (factKey.isEmpty() || valueText.isEmpty()) return@forEach
                if (safetyScanner.scanForWrite(valueText) !is SafetyScanResult.Safe) return@forEach
                val unit = draft.unit?.trim()?.takeIf { it.isNotEmpty() }
                // A unit that is present must also pass the scan, or the whole fact is dropped; a
                // blank unit becomes null instead.
                if (unit != null && safetyScanner.scanForWrite(unit) !is SafetyScanResult.Safe) return@forEach
                val valueDecimal = draft.valueDecimal?.trim()?.takeIf { it.isNotEmpty() }
                add(
                    UpsertClientFactCommand(
                        batchId = batchId,
                        actor = "inbox",
                        clientId = clientId,
                        factKey = factKey,
                        valueText = valueText,
                        valueDecimal = valueDecimal,
                        unit = unit,
                        confidence = "kb_derived",
                        sourceRef = sourceRef,
                        reason = draft.reason?.takeIf { it.isNotBlank() } ?: "收件箱 Stage 2b 归档提取",
                    ),
                )
            }

            parsed.memories.forEach { draft ->
                val content = draft.content.trim()
                if (content.isEmpty()) return@forEach
                if (safetyScanner.scanForWrite(content) !is SafetyScanResult.Safe) return@forEach
                // Any kind other than "commitment" or "progress", including a blank or unknown
                // one, is stored as "client_profile".
                val kind = when (draft.kind.trim()) {
                    "commitment" -> "commitment"
                    "progress" -> "progress"
                    else -> "client_profile"
                }
                // Profile memories go to level 2 and commitments and progress to level 1.
                val layerId = if (kind == "client_profile") {
                    2
                } else {
                    1
                }
                // Only 1 to 3650 days counts. For example, 30 gives now plus 2,592,000,000 ms; 0,
                // a negative value or an out-of-range value leaves validUntil null.
                val validDays = draft.validUntilDays?.takeIf { it in 1..3650 }
                val expiresAt = validDays?.let { now + TimeUnit.DAYS.toMillis(it.toLong()) }
                add(
                    CreateMemoryItemCommand(
                        batchId = batchId,
                        actor = "inbox",
                        scope = "client",
                        clientId = clientId,
                        level = layerId,
                        kind = kind,
                        content = content,
                        confidence = "kb_derived",
                        pinned = draft.pinned,
                        validUntil = expiresAt,
                        sourceRef = sourceRef,
                        reason = draft.reason?.takeIf { it.isNotBlank() }
                            ?: "收件箱 Stage 2b 归档提取",
                    ),
                )
            }
        }
        return commands
    }

    /**
     * Picks the model id in three ways. Demo mode returns "demo-model". A usable enabled route,
     * one with a model id and a non-blank channel key, returns an empty id. Otherwise it returns
     * the settings model, or the default chat model when that is blank.
     */
    private suspend fun requireConfiguredArchiveModel(
        settings: AppSettings,
    ): Pair<String, Boolean> {
        val config = llmConfigProvider.getConfig()
        if (config.useDemoModel) return "demo-model" to true
        val routes = config.routing.activeProfile().routes
        val remoteRoute = routes.firstOrNull { route ->
            route.enabled && route.modelId.isNotBlank() &&
                config.resolveChannelApiKey(route.channelId).isNotBlank()
        }
        if (remoteRoute != null) return "" to false
        val mainModel = settings.mainModelId.trim().ifEmpty { config.defaultChatModel.trim() }
        // When the base URL or the model is blank, the lambda throws AppError.Auth, so the
        // caller's failure path classifies an Auth error.
        require(config.baseUrl.isNotBlank() && mainModel.isNotBlank()) {
            throw com.quatadex.agent.core.common.AppError.Auth(
                "未配置中转站地址或整理模型，无法执行后台归档",
            )
        }
        return mainModel to false
    }

    /**
     * Any error while loading the prompt file falls back to the built-in prompt, so a missing file
     * does not stop archiving.
     */
    private suspend fun loadArchivePrompt(): String = runCatching {
        promptRepository.loadPrompt(ARCHIVE_PROMPT_FILE)
    }.getOrDefault(DEFAULT_ARCHIVE_PROMPT)

    private suspend fun handleSessionFailure(
        readyItems: List<InboxItemEntity>,
        throwable: Throwable,
        nowMillis: Long,
    ): BatchArchiveOutcome.DeferredOrFailed {
        val errorClass = Stage2ErrorPolicy.classify(throwable)
        // 用第一条条目决定全局动作，所有同批条目同步更新状态。
        val firstItem = readyItems.first()
        val action = Stage2ErrorPolicy.decideForItem(
            item = firstItem,
            errorClass = errorClass,
            nowMillis = nowMillis,
            nextDayMidnightMillis = budgetGuard.nextMidnightMillis(nowMillis),
            whileExtracting = false,
            baseBackoffMs = baseBackoffMs,
        )
        // The inbox pause flag is set from the first item's decision alone, once for the whole
        // session.
        if (action.pauseInboxProcessing) {
            settingsRepository.setInboxProcessingPaused(true)
        }
        for (item in readyItems) {
            // Each item is decided again on its own record, so items with different attempt counts
            // can get different backoff times or stages.
            val itemAction = Stage2ErrorPolicy.decideForItem(
                item = item,
                errorClass = errorClass,
                nowMillis = nowMillis,
                nextDayMidnightMillis = budgetGuard.nextMidnightMillis(nowMillis),
                whileExtracting = false,
                baseBackoffMs = baseBackoffMs,
            )
            persistence.updateStage2Progress(
                id = item.id,
                extractStatus = itemAction.nextExtractStatus,
                extractedText = item.extractedText,
                stage = itemAction.nextStage,
                attempts = itemAction.nextAttempts,
                nextAttemptAt = itemAction.nextAttemptAtMillis,
                lastErrorClass = itemAction.lastErrorClass,
            )
        }
        logger?.w(TAG, "Stage2b session failure error=${action.errorClass}: ${throwable.message}")
        // The returned outcome carries the first item's decision, not the per-item ones.
        return BatchArchiveOutcome.DeferredOrFailed(
            errorClass = action.errorClass,
            shouldStopWorker = action.stopCurrentWorkerRun,
            pausedProcessing = action.pauseInboxProcessing,
            message = throwable.message ?: action.errorClass.name,
        )
    }

    companion object {
        const val ARCHIVE_PROMPT_FILE = "archive_v1.md"

        /** 客户归档子目录（相对客户根）。 */
        const val SUBDIR_COMMUNICATIONS = "沟通记录"

        private const val MAX_SESSION_SLUG_LEN = 64
        private const val TAG = "BatchArchiver"

        /**
         * Each run of characters outside letters, digits, '_' and '-' becomes one underscore.
         */
        private val SAFE_SESSION_REGEX = Regex("[^A-Za-z0-9_-]+")
        private val DATE_COMPACT_FMT = DateTimeFormatter.BASIC_ISO_DATE // yyyyMMdd
        private val DATE_DISPLAY_FMT = DateTimeFormatter.ISO_LOCAL_DATE // yyyy-MM-dd
        private val DATETIME_DISPLAY_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

        /**
         * The lenient decoder that ignores unknown keys lets model output with extra fields or
         * loose JSON syntax still decode.
         */
        private val defaultJson = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

        /**
         * The fallback prompt asks for the same JSON shape that parseArchiveOutput expects.
         */
        private const val DEFAULT_ARCHIVE_PROMPT = """请整理以下客户沟通记录并返回合法 JSON：{"markdown":"...","facts":[],"memories":[]}"""
    }
}
