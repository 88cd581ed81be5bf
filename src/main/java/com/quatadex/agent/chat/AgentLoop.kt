/*
 * Runs one chat turn against an LLM as a loop of streaming rounds. Each round inserts an empty
 * "streaming" assistant row, streams text, reasoning and tool-call deltas into it, pushes
 * TurnState.Streaming snapshots to the caller, and then finalizes that row. When the model asks
 * for tools and the round budget allows, the calls run in order, and the assistant row plus one
 * tool row per call are persisted. Both are also appended to the in-memory message list for the
 * next request. A round without tool calls, or with tool calls after the budget is spent, ends the
 * turn with an AgentTurnResult; cancellation marks the current row "interrupted" and other
 * failures mark it "error" before rethrowing. Tool displays accumulate across every round of the
 * turn.
 */
package com.quatadex.agent.chat

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.llm.HttpErrorClassifier
import com.quatadex.agent.llm.LlmClient
import com.quatadex.agent.llm.StreamEvent
import com.quatadex.agent.llm.TokenEstimator
import com.quatadex.agent.llm.ToolCallAccumulator
import com.quatadex.agent.llm.dto.ChatMessage
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.llm.dto.ToolCall
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolDisplay
import com.quatadex.agent.tools.ToolExecutionOutcome
import com.quatadex.agent.tools.ToolExecutor
import com.quatadex.agent.tools.ToolRegistry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Drives a single LLM turn. Rebuilds messages via ContextAssembler, streams
 * deltas to a placeholder assistant row, loops on tool_calls up to
 * [maxToolRounds], persists the assistant message(s) and tool outputs, and
 * returns a structured summary of the turn.
 */
class AgentLoop(
    private val llmClient: LlmClient,
    private val store: ChatConversationStore,
    private val contextAssembler: ContextAssembler,
    private val toolRegistry: ToolRegistry,
    private val toolExecutor: ToolExecutor,
    private val clock: Clock = SystemWallClock,
    private val maxToolRounds: Int = DEFAULT_MAX_TOOL_ROUNDS,
) {
    /**
     * Runs one turn for [currentUserMessageId] in [threadId], reporting progress
     * through [onStateUpdate]. Returns once the final assistant message is
     * persisted; failures are persisted on the current row and rethrown.
     */
    suspend fun runTurn(
        threadId: Long,
        currentUserMessageId: Long,
        onStateUpdate: (TurnState.Streaming) -> Unit,
    ): AgentTurnResult {
        // The context is assembled once per turn, so the thread, its clientId and the starting
        // messages stay fixed for every round; later rounds see only what this loop appends.
        val ctx = contextAssembler.assemble(threadId, currentUserMessageId)

        // This is a mutable copy that grows by one assistant message plus one tool message per
        // call each tool round, so every request carries the whole tool history of the turn.
        val messages = ctx.messages.toMutableList()
        // This is computed once and passed to every tool as isGlobalThread: a thread without a
        // clientId is treated as global.
        val missingClientId = ctx.thread.clientId == null
        val collectedDisplays = mutableListOf<ToolDisplay>()
        // round counts tool rounds actually executed and is only incremented after the cap check,
        // so it never exceeds maxToolRounds.
        var round = 0
        var promptTokens = 0
        var totalCompletionTokens = 0

        // This loop has no break; it ends only through one of the two returns or a rethrown
        // exception.
        while (true) {
            // Tools are only offered while rounds remain.
            val roundTools = if (round < maxToolRounds) {
                toolRegistry.listDefinitions()
            } else {
                emptyList()
            }

            // Each round gets its own placeholder row. A turn with two tool rounds therefore
            // leaves three assistant rows, and only the last one holds the final answer.
            val placeholder = store.insertMessage(
                MessageEntity(
                    threadId = threadId,
                    role = "assistant",
                    content = "",
                    status = "streaming",
                    createdAt = clock.nowMillis(),
                ),
            )

            // This first snapshot has no partial content, which lets the caller bind to the new
            // row id before any delta arrives.
            onStateUpdate(
                TurnState.Streaming(
                    messageId = placeholder.id,
                    completedDisplays = collectedDisplays.toList(),
                ),
            )

            // These buffers are recreated per round, so the content persisted for a row is only
            // that round's text, never text from earlier rounds.
            val content = StringBuilder()
            val reasoning = StringBuilder()
            val accumulator = ToolCallAccumulator()
            var roundPromptTokens = 0
            var roundCompletionTokens = 0

            try {
                val request = ChatRequest(
                    messages = messages.toList(),
                    tools = roundTools,
                )

                // collect suspends until the stream ends. Each text or reasoning snapshot carries
                // the full accumulated strings rather than the single delta.
                llmClient.streamChat(request).collect { event ->
                    when (event) {
                        is StreamEvent.TextDelta -> {
                            content.append(event.text)
                            onStateUpdate(
                                TurnState.Streaming(
                                    messageId = placeholder.id,
                                    partialContent = content.toString(),
                                    partialReasoning = reasoning.toString(),
                                    completedDisplays = collectedDisplays.toList(),
                                ),
                            )
                        }
                        is StreamEvent.ReasoningDelta -> {
                            reasoning.append(event.text)
                            onStateUpdate(
                                TurnState.Streaming(
                                    messageId = placeholder.id,
                                    partialContent = content.toString(),
                                    partialReasoning = reasoning.toString(),
                                    completedDisplays = collectedDisplays.toList(),
                                ),
                            )
                        }
                        is StreamEvent.ToolCallDelta -> accumulator.accept(event)
                        is StreamEvent.Usage -> {
                            // A later Usage event overwrites an earlier one. If none arrives, both
                            // values stay 0, which switches the persistence code below to
                            // TokenEstimator fallbacks.
                            roundPromptTokens = event.promptTokens
                            roundCompletionTokens = event.completionTokens
                        }
                        is StreamEvent.RouteSwitched -> {
                            // A route switch reuses the active-tool fields to show a status line
                            // while keeping the partial text visible; it does not count as a tool
                            // call.
                            onStateUpdate(
                                TurnState.Streaming(
                                    messageId = placeholder.id,
                                    partialContent = content.toString(),
                                    partialReasoning = reasoning.toString(),
                                    activeToolName = "线路切换",
                                    activeToolStatus = "正在切换备用线路…",
                                    completedDisplays = collectedDisplays.toList(),
                                ),
                            )
                        }
                        is StreamEvent.Done -> Unit // outer loop re-evaluates tool calls.
                    }
                }
            } catch (ce: CancellationException) {
                // The database write is a suspend call inside a cancelled coroutine. Without
                // NonCancellable it would fail at once, and the row would stay "streaming".
                withContext(NonCancellable) {
                    // Cancellation: persist partial text as interrupted (not "error").
                    val finalContent = content.toString()
                    store.updateMessageOutcome(
                        id = placeholder.id,
                        content = finalContent,
                        status = "interrupted",
                        toolCallsJson = null,
                        tokenEstimate = TokenEstimator.estimateText(finalContent),
                    )
                }
                // The original cancellation is rethrown so the caller's coroutine still ends as
                // cancelled rather than completing normally.
                throw ce
            } catch (err: Throwable) {
                // The exception thrown to the caller is the classified one, not err. Its message
                // also becomes the row content when nothing was streamed.
                val appErr = HttpErrorClassifier.classifyThrowable(err)
                withContext(NonCancellable) {
                    // Error: commit whatever partial text exists, mark as error.
                    val finalContent = content.toString().ifBlank { appErr.message }
                    store.updateMessageOutcome(
                        id = placeholder.id,
                        content = finalContent,
                        status = "error",
                        toolCallsJson = null,
                        tokenEstimate = TokenEstimator.estimateText(finalContent),
                    )
                }
                throw appErr
            }

            // The prompt count is overwritten, not summed, because the last request already
            // contains every earlier message. For example, rounds reporting prompt 1000 then 1400
            // and completion 50 then 80 yield promptTokens 1400 and completionTokens 130.
            promptTokens = roundPromptTokens
            totalCompletionTokens += roundCompletionTokens
            // The accumulator has collected deltas from the whole stream, so the tool calls are
            // only complete at this point.
            val toolCalls = accumulator.build()

            // No tool calls means the model gave its final answer, and the turn ends here.
            if (toolCalls.isEmpty()) {
                val finalContent = content.toString()
                store.updateMessageOutcome(
                    id = placeholder.id,
                    content = finalContent,
                    status = "complete",
                    toolCallsJson = null,
                    tokenEstimate = if (roundCompletionTokens > 0) {
                        // Provider-reported completion tokens are preferred; the text estimate is
                        // used only when no Usage event supplied a positive count.
                        roundCompletionTokens
                    } else {
                        TokenEstimator.estimateText(finalContent)
                    },
                )
                // toolRoundsExecuted is 0 when the model answered directly, and it equals the
                // number of tool rounds executed before this final round.
                return AgentTurnResult(
                    assistantMessageId = placeholder.id,
                    finalContent = finalContent,
                    promptTokens = promptTokens,
                    completionTokens = totalCompletionTokens,
                    toolRoundsExecuted = round,
                    toolDisplays = collectedDisplays.toList(),
                )
            }

            // Cap reached: tool_calls arrived but are not executed. Finalize the
            // current placeholder with its text plus a notice and return.
            if (round >= maxToolRounds) {
                // This branch is reached only when the tools list was empty and the model still
                // emitted tool calls. Those calls are dropped: they are neither executed nor
                // stored.
                val marker = "（已达到单轮工具调用上限 $maxToolRounds 轮，已停止继续调用工具。）"
                // The notice is separated from any streamed text by a blank line; with no text,
                // the notice alone becomes the content.
                val finalContent = if (content.isEmpty()) marker else "$content\n\n$marker"
                store.updateMessageOutcome(
                    id = placeholder.id,
                    content = finalContent,
                    status = "complete",
                    toolCallsJson = null,
                    tokenEstimate = TokenEstimator.estimateText(finalContent),
                )
                return AgentTurnResult(
                    assistantMessageId = placeholder.id,
                    finalContent = finalContent,
                    promptTokens = promptTokens,
                    completionTokens = totalCompletionTokens,
                    toolRoundsExecuted = round,
                    toolDisplays = collectedDisplays.toList(),
                )
            }

            // Tool-call round: execute each call, then persist the
            // assistant(tool_calls) message plus one tool message per call, and
            // loop back for the next round.
            round++
            val clientId = ctx.thread.clientId
            // turnMessageId is this round's placeholder, so tools in a later round see a different
            // id.
            val execCtx = ToolContext(
                threadId = threadId,
                clientId = clientId,
                isGlobalThread = missingClientId,
                turnMessageId = placeholder.id,
            )

            // Outcomes are buffered so that nothing is written until every call in the round has
            // finished.
            val outcomes = mutableListOf<Pair<ToolCall, ToolExecutionOutcome>>()

            try {
                // Calls execute one at a time, in the order the model emitted them. The snapshot
                // names the tool that is about to run.
                for (tc in toolCalls) {
                    onStateUpdate(
                        TurnState.Streaming(
                            messageId = placeholder.id,
                            partialContent = content.toString(),
                            partialReasoning = reasoning.toString(),
                            activeToolName = tc.name,
                            activeToolStatus = formatToolProgressLabel(tc.name),
                            completedDisplays = collectedDisplays.toList(),
                        ),
                    )
                    val outcome = toolExecutor.execute(tc.name, tc.arguments, execCtx)
                    val display = outcome.display
                    // Displays from this round appear in the completedDisplays of every later
                    // snapshot and in the final result.
                    if (display != null) {
                        collectedDisplays.add(display)
                    }
                    outcomes.add(tc to outcome)
                }
            } catch (ce: CancellationException) {
                // Outcomes already gathered in this round are not persisted on cancellation; only
                // the assistant text is saved, with no tool calls.
                withContext(NonCancellable) {
                    // Cancellation: persist partial text as interrupted (not "error").
                    val finalContent = content.toString()
                    store.updateMessageOutcome(
                        id = placeholder.id,
                        content = finalContent,
                        status = "interrupted",
                        toolCallsJson = null,
                        tokenEstimate = TokenEstimator.estimateText(finalContent),
                    )
                }
                throw ce
            }

            // Persist this round's assistant-with-tool_calls and tool outputs.
            withContext(NonCancellable) {
                // The assistant row stores its tool calls as JSON so the next context assembly can
                // rebuild the assistant/tool pairing.
                val toolCallsJson = contextAssembler.serializeToolCalls(toolCalls)
                // This uses the same fallback as the final answer: reported usage if positive,
                // otherwise an estimate of this round's text.
                val completionTokens = if (roundCompletionTokens > 0) {
                    roundCompletionTokens
                } else {
                    TokenEstimator.estimateText(content.toString())
                }
                store.updateMessageOutcome(
                    id = placeholder.id,
                    content = content.toString(),
                    status = "complete",
                    toolCallsJson = toolCallsJson,
                    tokenEstimate = completionTokens,
                )
                // One tool row is inserted per call, in call order, each linked to its call
                // through toolCallId.
                for ((tc, outcome) in outcomes) {
                    // Only a failed quote_calculate is stored wrapped, as an object with type
                    // "quote_calculate_error" and the raw text under "message"; every other
                    // outcome is stored as fullContent unchanged.
                    val toolContent = if (
                        tc.name == "quote_calculate" &&
                        outcome.isError
                    ) {
                        buildJsonObject {
                            put("type", "quote_calculate_error")
                            put("message", outcome.fullContent)
                        }.toString()
                    } else {
                        outcome.fullContent
                    }
                    // The token estimate is taken from fullContent even when the stored content is
                    // the wrapped JSON.
                    val toolEntity = MessageEntity(
                        threadId = threadId,
                        role = "tool",
                        content = toolContent,
                        status = "complete",
                        toolCallId = tc.id,
                        tokenEstimate = TokenEstimator.estimateText(outcome.fullContent),
                        createdAt = clock.nowMillis(),
                    )
                    store.insertMessage(toolEntity)
                }
            }

            // Update the next-round request.
            messages.add(
                ChatMessage.assistant(
                    content = content.toString().ifEmpty { null },
                    toolCalls = toolCalls,
                ),
            )
            // The in-memory request receives modelContent, while the database rows above store
            // fullContent, so the two can differ within the same turn.
            for ((tc, outcome) in outcomes) {
                messages.add(ChatMessage.tool(tc.id, outcome.modelContent, tc.name))
            }
        }
    }

    /** 把内部工具名映射为进度提示短句。 */
    private fun formatToolProgressLabel(toolName: String): String = when (toolName) {
        "fact_set" -> "正在核对客户档案与硬事实…"
        "kb_read_file", "kb_list_dir", "kb_search" -> "正在翻阅客户资料库…"
        "history_search" -> "正在查找历史聊天记录…"
        "memory_query" -> "正在核对客户档案与硬事实…"
        "memory_propose_ops" -> "正在核对客户档案与硬事实…"
        "quote_calculate" -> "正在精确核算报价…"
        "quote_export_pdf", "quote_export_xlsx" -> "正在生成报价文件…"
        "client_update_status", "client_list" -> "正在查询或更新客户状态…"
        "kb_write_file" -> "正在保存资料到档案…"
        "web_search" -> "正在联网核实工艺与行情…"
        "generate_sketch" -> "正在绘制装修示意图…"
        "present_reply_options" -> "正在整理回复话术建议…"
        else -> "正在执行 $toolName…"
    }

    /**
     * The default cap of 8 allows up to 8 tool rounds, followed by one more tool-free round, for
     * at most 9 assistant rows per turn.
     */
    companion object {
        const val DEFAULT_MAX_TOOL_ROUNDS: Int = 8
    }
}
