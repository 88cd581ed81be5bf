/*
 * Keeps each chat thread's context within token limits by folding older messages into a rolling
 * summary produced by a language model. After every turn, once a soft threshold is crossed, a
 * summary draft is prepared in the background under the thread's compaction lock and stored with
 * the summary version it builds on. Before a turn, once a hard threshold is crossed, that draft is
 * committed if its version still matches, or a summary is generated and committed on the spot.
 * Threads whose on-the-spot summary failed are tracked in the degraded-window registry, and that
 * set bypasses both thresholds until a later commit clears it.
 */
package com.quatadex.agent.compaction

import com.quatadex.agent.chat.CompactionHook
import com.quatadex.agent.chat.ContextAssembler
import com.quatadex.agent.chat.PromptRepository
import com.quatadex.agent.chat.ThreadGate
import com.quatadex.agent.chat.TurnCompletionHook
import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.data.db.entity.AttachmentEntity
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.CompactionDraftEntity
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.llm.LlmClient
import com.quatadex.agent.llm.TokenEstimator
import com.quatadex.agent.llm.dto.ChatMessage
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.llm.dto.RequestPriority
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow

class CompactionEngine(
    private val store: CompactionStore,
    private val contextAssembler: ContextAssembler,
    private val threadGate: ThreadGate,
    private val llmClient: LlmClient,
    private val promptRepository: PromptRepository,
    private val configProvider: CompactionConfigProvider = DefaultCompactionConfigProvider,
    private val degradedWindowRegistry: DegradedWindowRegistry = DegradedWindowRegistry(),
    private val clock: Clock = SystemWallClock,
) : CompactionFacade, CompactionHook, TurnCompletionHook {
    /**
     * Threads in this set skip the token-threshold checks in both maybePrecompactSoft and
     * prepareBeforeTurn.
     */
    val pendingCompactionThreads: StateFlow<Set<Long>> = degradedWindowRegistry.pendingThreads

    override suspend fun onTurnCompleted(
        threadId: Long,
        userMessageId: Long,
        assistantMessageId: Long?,
        clientId: Long?,
    ) {
        // The boolean result is discarded and the message and client ids are unused; only the
        // thread id drives precompaction.
        maybePrecompactSoft(threadId)
    }

    /**
     * Returns true only when a new draft was stored; every skip, lock miss or non-cancellation
     * failure yields false.
     */
    suspend fun maybePrecompactSoft(threadId: Long): Boolean {
        val config = configProvider.getConfig()
        val estimatedTokens = contextAssembler.estimateActiveTokens(threadId)
        val pendingThreads = pendingCompactionThreads.value
        if (threadId !in pendingThreads && estimatedTokens < config.softThresholdTokens) {
            return false
        }
        // A null result means the compaction lock was not obtained, so the call exits before
        // touching the store.
        val lock = threadGate.tryCompaction(threadId) ?: return false
        return try {
            val thread = store.getThread(threadId) ?: return false
            val activeMessages =
                store.listActiveCompleteMessages(threadId, thread.contextStartMsgId)
            // When the selector yields no cutoff, nothing is prepared.
            val cutoff =
                CutoffSelector.selectCutoffFromEntities(activeMessages) ?: return false
            // The cutoff must move past the current context start, or the summary would cover no
            // new messages.
            if (cutoff.cutoffMsgId <= thread.contextStartMsgId) return false
            val existingDraft = store.getDraft(threadId)
            // An existing draft is reused if it extends the current summary version and already
            // reaches this cutoff or beyond.
            if (
                existingDraft != null &&
                existingDraft.baseSummaryVersion == thread.summaryVersion &&
                existingDraft.cutoffMsgId >= cutoff.cutoffMsgId
            ) {
                return false
            }

            val newSummary = generateGuardedSummary(
                clientId = thread.clientId,
                existingSummary = thread.rollingSummary,
                threadId = threadId,
                afterMsgId = thread.contextStartMsgId,
                cutoffMsgId = cutoff.cutoffMsgId,
                modelId = config.summaryModelId,
            )
            // Recording baseSummaryVersion lets prepareBeforeTurn reject the draft once the
            // thread's summary has moved on.
            store.upsertDraft(
                CompactionDraftEntity(
                    threadId = threadId,
                    baseSummaryVersion = thread.summaryVersion,
                    cutoffMsgId = cutoff.cutoffMsgId,
                    summaryText = newSummary,
                    createdAt = clock.nowMillis(),
                ),
            )
            true
        } catch (err: CancellationException) {
            throw err
        } catch (err: Throwable) {
            // Background precompaction failures are not fatal; report "nothing prepared".
            false
        } finally {
            // Runs on every exit, including the early returns inside the try block.
            lock.unlock()
        }
    }

    override suspend fun prepareBeforeTurn(
        threadId: Long,
        estimatedContextTokens: Int,
        onCompactingChanged: (Boolean) -> Unit,
    ) {
        val config = configProvider.getConfig()
        val pendingThreads = pendingCompactionThreads.value
        // A pending thread enters even below the hard threshold, but the check on the caller's
        // estimate below then limits it to committing an existing draft.
        if (threadId !in pendingThreads && estimatedContextTokens < config.hardThresholdTokens) return

        val thread = store.getThread(threadId) ?: return
        var draft = store.getDraft(threadId)
        if (draft != null) {
            // A draft is usable only if it was built on the thread's current summary version and
            // still advances the context start; any other draft is deleted as stale.
            if (
                draft.baseSummaryVersion == thread.summaryVersion &&
                draft.cutoffMsgId > thread.contextStartMsgId
            ) {
                // The draft's base version is passed along so the store can compare it with the
                // thread's; the boolean says whether the commit took place.
                val committed =
                    store.commitCompactionCas(
                        threadId = threadId,
                        baseSummaryVersion = draft.baseSummaryVersion,
                        cutoffMsgId = draft.cutoffMsgId,
                        summaryText = draft.summaryText,
                        nowMillis = clock.nowMillis(),
                    )
                if (committed) {
                    clearDegradedState(threadId)
                    // The caller's estimate predates the commit, so tokens are re-estimated; the
                    // call stops here only if the commit brought the context under the hard
                    // threshold.
                    val afterCommitTokens = contextAssembler.estimateActiveTokens(threadId)
                    if (afterCommitTokens < config.hardThresholdTokens) return
                }
            } else {
                store.deleteDraft(threadId)
            }
        }

        // This uses the caller's original estimate, so a failed commit or one that did not shrink
        // the context enough still leads on to a fresh summary.
        if (estimatedContextTokens < config.hardThresholdTokens) return

        // The thread is re-read because a commit above may have changed contextStartMsgId and
        // summaryVersion.
        val freshThread = store.getThread(threadId) ?: return
        val freshMessages =
            store.listActiveCompleteMessages(threadId, freshThread.contextStartMsgId)
        val cutoff =
            CutoffSelector.selectCutoffFromEntities(
                freshMessages,
                allowEmergencyTurnRelaxation = true,
            ) ?: return
        if (cutoff.cutoffMsgId <= freshThread.contextStartMsgId) return

        // The callback is signalled only once a model call is about to run, and the finally block
        // always sends false afterwards.
        onCompactingChanged(true)
        try {
            val newSummary = generateGuardedSummary(
                clientId = freshThread.clientId,
                existingSummary = freshThread.rollingSummary,
                threadId = threadId,
                afterMsgId = freshThread.contextStartMsgId,
                cutoffMsgId = cutoff.cutoffMsgId,
                modelId = config.summaryModelId,
            )
            val committed =
                store.commitCompactionCas(
                    threadId = threadId,
                    baseSummaryVersion = freshThread.summaryVersion,
                    cutoffMsgId = cutoff.cutoffMsgId,
                    summaryText = newSummary,
                    nowMillis = clock.nowMillis(),
                )
            if (committed) clearDegradedState(threadId)
        } catch (err: CancellationException) {
            throw err
        } catch (err: Throwable) {
            // The failure does not block the turn; the thread and attempted cutoff go to the
            // registry, which clearDegradedState empties after a later successful commit.
            degradedWindowRegistry.markDegraded(threadId, cutoff.cutoffMsgId)
        } finally {
            onCompactingChanged(false)
        }
    }

    /**
     * Gathers the messages between the context start and the cutoff, their attachments and the
     * client's facts, asks the model at background priority, then guards and trims the reply;
     * exceptions propagate to both callers.
     */
    private suspend fun generateGuardedSummary(
        clientId: Long?,
        existingSummary: String,
        threadId: Long,
        afterMsgId: Long,
        cutoffMsgId: Long,
        modelId: String,
    ): String {
        val rangeMessages = store.listRangeMessages(
            threadId = threadId,
            afterId = afterMsgId,
            upToId = cutoffMsgId,
        )
        val attachmentsByMessageId =
            store.listAttachmentsByMessageIds(rangeMessages.map { message -> message.id })
        // Without a client id, neither current nor superseded facts are used.
        val currentFacts = if (clientId == null) {
            emptyList()
        } else {
            store.listClientFacts(clientId)
        }
        val supersededFacts = if (clientId == null) {
            emptyList()
        } else {
            store.listSupersededFacts(clientId)
        }
        val systemPrompt = promptRepository.loadPrompt(COMPACTION_PROMPT_FILE).trim()
        val userInput = buildCompactionInput(
            existingSummary = existingSummary,
            messages = rangeMessages,
            attachmentsByMsgId = attachmentsByMessageId,
            currentFacts = currentFacts,
        )
        val response = llmClient.complete(
            ChatRequest(
                model = modelId,
                messages = listOf(
                    ChatMessage.system(systemPrompt),
                    ChatMessage.user(userInput),
                ),
                maxTokens = MAX_SUMMARY_TOKENS,
                priority = RequestPriority.BACKGROUND,
            ),
        )
        val trimmed = response.content.trim()
        // A blank reply is treated as a transient error, so no draft is stored and nothing is
        // committed.
        if (trimmed.isEmpty()) {
            throw AppError.Transient("摘要模型返回空白内容，保留当前历史水位")
        }
        // The guard runs first so trimming sees its output, including any superseded-fact notes it
        // leaves at the end.
        return trimToTokenBudget(
            SummaryGuard.guard(trimmed, supersededFacts),
            MAX_SUMMARY_TOKENS,
        )
    }

    /**
     * Builds the user input in a fixed order: current facts (only if any), the existing summary
     * (only if non-blank), then the transcript, whose header is always present.
     */
    private fun buildCompactionInput(
        existingSummary: String,
        messages: List<MessageEntity>,
        attachmentsByMsgId: Map<Long, List<AttachmentEntity>>,
        currentFacts: List<ClientFactEntity>,
    ): String {
        val out = StringBuilder()
        if (currentFacts.isNotEmpty()) {
            out.appendLine("【当前客户权威硬事实（以此为准，禁止被旧对话覆写）】")
            currentFacts.forEach { fact ->
                val effectiveValue =
                    fact.valueText.ifBlank { fact.valueDecimal ?: "" }
                val shownUnit =
                    fact.unit?.takeIf { it.isNotBlank() && !effectiveValue.endsWith(it) } ?: ""
                out.appendLine(
                    "- ${SummaryGuard.labelForFactKey(fact.factKey)}: $effectiveValue$shownUnit (${fact.confidence})",
                )
            }
            out.appendLine()
        }
        if (existingSummary.isNotBlank()) {
            out.appendLine("【已有历史摘要】")
            out.appendLine(existingSummary.trim())
            out.appendLine()
        }
        out.appendLine("【待合并的早期对话记录】")
        messages.forEach { message ->
            val roleLabel =
                when (message.role) {
                    "user" -> "用户"
                    "assistant" -> "助手"
                    "tool" -> "工具结果"
                    else -> message.role
                }
            // Each message body is trimmed and then cut to MAX_PER_MSG_CHARS characters, so one
            // long message cannot crowd out the rest.
            val body = message.content.trim().take(MAX_PER_MSG_CHARS)
            out.append(roleLabel)
                .append(": ")
                .append(body)
            val atts = attachmentsByMsgId[message.id].orEmpty()
            if (atts.isNotEmpty()) {
                out.append(
                    " [附件: " +
                        atts.joinToString("; ") { att ->
                            val name = File(att.path).name.ifBlank { att.path }
                            // The MIME type stands in when there is no non-blank vision caption.
                            val caption = att.visionCaption?.takeIf { it.isNotBlank() } ?: att.mime
                            "$name($caption)"
                        } +
                        "]",
                )
            }
            out.appendLine()
        }
        return out.toString().trim()
    }

    // Trailing superseded-fact notes are kept whole; only the text before them is shortened.
    private fun trimToTokenBudget(text: String, maxTokens: Int): String {
        // Lines after the last non-note line form the kept tail: for lines [A, B, note1, note2]
        // the tail is [note1, note2] and only "A\nB" is shortened; if every line is a note, the
        // whole text becomes the tail and the body is empty.
        if (TokenEstimator.estimateText(text) <= maxTokens) return text
        val lines = text.lines()
        val lastNonNoteIndex =
            lines.indexOfLast { line ->
                !isSupersededNote(line)
            }
        val keptTail =
            if (lastNonNoteIndex < 0) {
                lines
            } else {
                lines.subList(lastNonNoteIndex + 1, lines.size)
            }
        val tail =
            if (keptTail.isEmpty()) {
                ""
            } else {
                "\n\n" + keptTail.joinToString("\n")
            }
        // The body gets what the tail leaves, but never under 256 tokens: a 200-token tail leaves
        // 2800 of 3000, while a 2900-token tail still leaves 256, so the result can exceed
        // maxTokens.
        val bodyBudget = (maxTokens - TokenEstimator.estimateText(tail)).coerceAtLeast(256)
        val body =
            trimPrefixToTokens(lines.dropLast(keptTail.size).joinToString("\n"), bodyBudget)
        return (body + tail).trim()
    }

    private fun isSupersededNote(line: String): Boolean =
        line.trim().startsWith("注意：") && line.contains("已作废")

    private fun trimPrefixToTokens(text: String, maxTokens: Int): String {
        if (TokenEstimator.estimateText(text) <= maxTokens) return text
        // Starts at about four characters per token and shrinks by 15% until the estimate fits:
        // 1024, 870, 739 and so on with integer truncation; if nothing fits, high reaches 0 and
        // the result is empty.
        var high = text.length.coerceAtMost(maxTokens * 4)
        while (high > 0) {
            val candidate = text.substring(0, high)
            if (TokenEstimator.estimateText(candidate) <= maxTokens) break
            high = (high * 0.85).toInt()
        }
        return text.substring(0, high).trimEnd()
    }

    private fun clearDegradedState(threadId: Long) {
        degradedWindowRegistry.clear(threadId)
    }

    companion object {
        const val COMPACTION_PROMPT_FILE = "compaction_v1.md"
        /**
         * Serves both as the model's output cap and as the trim budget for the guarded summary.
         */
        const val MAX_SUMMARY_TOKENS = 3000

        private const val MAX_PER_MSG_CHARS = 1600
    }
}
