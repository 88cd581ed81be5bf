/*
 * Follows each chat thread's turn state and moves streamed extras onto the finished assistant
 * message. While a turn streams, it records per-thread bookkeeping in the view model's maps: the
 * last assistant id before the turn, the streaming message id, partial text, web search results
 * and reasoning. On Idle, it finds the finished message and, once that message is persisted,
 * copies the pending extras to it and clears the bookkeeping. Until then, it shows the cached
 * streamed text as a fallback. On Error, it drops the thread's bookkeeping and the failed
 * message's cached text.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.chat.TurnState
import com.quatadex.agent.tools.builtin.WebSearchToolDisplay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Holds no state of its own: every map and flow it changes belongs to the given model.
 */
internal class TurnCompletionCollector(
    private val model: ChatViewModel,
) : FlowCollector<AutoReadObservation> {
    override suspend fun emit(observation: AutoReadObservation) {
        // Observations without a thread id are ignored.
        val turnThreadId = observation.threadId ?: return
        val turnState = observation.turnState
        val messages = observation.displayMessages
        val autoReadAssistantMessages = observation.autoReadAssistantMessages
        when (turnState) {
            is TurnState.Streaming -> {
                // Recorded once per turn, at the first Streaming emission, so later emissions
                // cannot overwrite it. The value may be null when the thread had no assistant
                // message yet, but the key still marks a turn as active.
                if (turnThreadId !in model.activeTurnPreLastAssistantId) {
                    model.activeTurnPreLastAssistantId[turnThreadId] = messages
                        .lastOrNull { it.role == "assistant" }
                        ?.id
                }
                // A message id of zero or less means none has been assigned yet, so nothing is
                // keyed by it.
                if (turnState.messageId > 0L) {
                    model.activeTurnStreamingMessageId[turnThreadId] = turnState.messageId
                    if (turnState.partialContent.isNotEmpty()) {
                        model.latestStreamingContentCache[turnState.messageId] = turnState.partialContent
                    }
                }
                // Each non-empty batch replaces the thread's pending results. It is also published
                // under the message id when that id is known.
                turnState.completedDisplays.filterIsInstance<WebSearchToolDisplay>()
                    .takeIf { it.isNotEmpty() }
                    ?.let { results ->
                        model.pendingThreadWebSearchDisplays[turnThreadId] = results
                        if (turnState.messageId > 0L) {
                            model.webSearchDisplaysByMessageId.update { it + (turnState.messageId to results) }
                        }
                    }
                // Blank reasoning is skipped, so an empty partial never overwrites earlier text.
                turnState.partialReasoning.trim().takeIf { it.isNotEmpty() }?.let { reasoning ->
                    model.pendingThreadReasoning[turnThreadId] = reasoning
                    if (turnState.messageId > 0L) {
                        model.reasoningByMessageId.update { it + (turnState.messageId to reasoning) }
                    }
                }
            }

            TurnState.Idle -> {
                // Acts only when a Streaming emission for this thread was seen, which keeps Idle
                // emissions between turns from doing anything.
                if (turnThreadId in model.activeTurnPreLastAssistantId ||
                    turnThreadId in model.activeTurnStreamingMessageId
                ) {
                    val streamingMessageId = model.activeTurnStreamingMessageId[turnThreadId] ?: 0L
                    val streamingCachedContent = if (streamingMessageId > 0L) {
                        model.latestStreamingContentCache[streamingMessageId]
                    } else {
                        null
                    }
                    // Without a streaming id, the finished message is the last assistant message
                    // that is not the one recorded before the turn. For example, if assistant 41
                    // was last before the turn and 42 is last now, 42 is chosen.
                    val streamedMessage = if (streamingMessageId > 0L) {
                        messages.firstOrNull { it.role == "assistant" && it.id == streamingMessageId }
                    } else {
                        val preLastId = model.activeTurnPreLastAssistantId[turnThreadId]
                        messages.lastOrNull { it.role == "assistant" && it.id != preLastId }
                    }
                    // Waits while the message is still streaming. It also waits when the stored
                    // message is complete but blank while the cache holds text, because that
                    // content has not been written yet.
                    if (streamedMessage != null &&
                        streamedMessage.status != "streaming" &&
                        !(
                            streamedMessage.content.isBlank() &&
                                !streamingCachedContent.isNullOrBlank() &&
                                streamedMessage.status == "complete"
                            )
                    ) {
                        // Clears per-thread and per-message bookkeeping so the next turn starts
                        // fresh.
                        model.activeTurnPreLastAssistantId.remove(turnThreadId)
                        model.activeTurnStreamingMessageId.remove(turnThreadId)
                        model.latestStreamingContentCache.remove(streamedMessage.id)
                        if (streamingMessageId > 0L) {
                            model.latestStreamingContentCache.remove(streamingMessageId)
                        }
                        // Removes both keys, because the streaming id and the found message id can
                        // differ when the fallback lookup chose the message.
                        model.fallbackStreamedContentByMessageId.update {
                            it - streamedMessage.id - streamingMessageId
                        }
                        // Pending extras gathered under the thread are moved to the finished
                        // message's id.
                        model.pendingThreadWebSearchDisplays.remove(turnThreadId)?.let { results ->
                            if (results.isNotEmpty()) {
                                model.webSearchDisplaysByMessageId.update {
                                    it + (streamedMessage.id to results)
                                }
                            }
                        }
                        model.pendingThreadReasoning.remove(turnThreadId)
                            ?.takeIf { it.isNotBlank() }
                            ?.let { reasoning ->
                                model.reasoningByMessageId.update { it + (streamedMessage.id to reasoning) }
                            }
                        // The add call comes last, so the id is recorded only when the other
                        // checks pass. Its result then gates speaking.
                        if (streamedMessage.status == "complete" &&
                            streamedMessage.content.isNotBlank() &&
                            autoReadAssistantMessages &&
                            model.autoSpokenMessageIds.add(streamedMessage.id)
                        ) {
                            model.speakAssistantMessage(
                                messageId = streamedMessage.id,
                                text = streamedMessage.content,
                                silentOnFailure = true,
                            )
                        }
                    } else if (streamingMessageId > 0L &&
                        !streamingCachedContent.isNullOrBlank()
                    ) {
                        // Message not yet persisted: show the cached streamed text meanwhile.
                        model.fallbackStreamedContentByMessageId.update {
                            it + (streamingMessageId to streamingCachedContent)
                        }
                    }
                }
            }

            is TurnState.Error -> {
                // Ends the turn: the thread's entries are cleared, while extras already published
                // under a message id are kept.
                val failedStreamingMessageId = model.activeTurnStreamingMessageId.remove(turnThreadId)
                model.activeTurnPreLastAssistantId.remove(turnThreadId)
                model.pendingThreadWebSearchDisplays.remove(turnThreadId)
                model.pendingThreadReasoning.remove(turnThreadId)
                failedStreamingMessageId?.let { messageId ->
                    model.latestStreamingContentCache.remove(messageId)
                    model.fallbackStreamedContentByMessageId.update { it - messageId }
                }
            }

            // Compaction and a missing state leave all bookkeeping unchanged.
            TurnState.Compacting, null -> Unit
        }
    }
}
