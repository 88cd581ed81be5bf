/*
 * Emits one lazy-list row per timeline entry, keyed by each entry's stableKey, and draws either a
 * compaction divider or a message. For the message that is streaming, live values in the UI state
 * replace the stored text, reasoning, quotes, exports, sketches, web searches and tool status.
 * Other messages use their stored fields or per-message maps in the state. A user message gets a
 * plain bubble, and any other role gets an assistant card with actions. Callbacks pass through
 * unchanged, except the copy, read-aloud and user sketch-preview ones, which are wrapped to
 * capture the text on screen.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.quatadex.agent.ui.components.CompactionDivider

/**
 * Rows are keyed by stableKey, so each row keeps its identity and remembered state when entries
 * shift. Compose's lazy lists throw on duplicate keys, so stableKey must be unique across the
 * list.
 */
internal fun LazyListScope.ChatItemContent(
    items: List<ChatTimelineEntry>,
    uiState: ChatUiState,
    onPreviewSketch: (MessageSketch) -> Unit,
    onPreviewQuoteDetails: (MessageQuote) -> Unit,
    onMarkQuoteSent: (MessageQuote) -> Unit,
    onShareQuotePdf: (MessageQuote) -> Unit,
    onExportQuoteExcel: (MessageQuote) -> Unit,
    onPreviewQuotePdf: (MessageQuote) -> Unit,
    onShareExportFile: (ExportedFile) -> Unit,
    onPreviewExportPdf: (ExportedFile) -> Unit,
    onShareSketch: (MessageSketch) -> Unit,
    onCopyReplyOption: (String) -> Unit,
    onCopyMessage: (String) -> Unit,
    onRegenerateLast: () -> Unit,
    onToggleReadAloud: (Long, String) -> Unit,
    onTtsPlaceholder: () -> Unit,
) = items(items = items, key = { it.stableKey }) { entry ->
    when (entry) {
        is ChatTimelineEntry.CompactionMarker -> {
            // The divider receives the compaction event's cutoff message id and its creation time.
            CompactionDivider(
                entry.event.cutoffMsgId,
                entry.event.createdAt,
            )
        }

        is ChatTimelineEntry.Message -> {
            val item = entry.item
            // Streaming values apply only while generation runs and the ids match. Once generation
            // stops, the row shows stored data even if streamingMessageId still names it.
            val isStreamingMessage = uiState.isGenerating && uiState.streamingMessageId == item.id
            // Empty streaming text falls back to stored content. For example, streamingText ""
            // with item.content "Hi" shows "Hi".
            val displayedContent = if (isStreamingMessage && uiState.streamingText.isNotEmpty()) uiState.streamingText else item.content
            // Unlike content, reasoning has no empty fallback. While streaming, streamingReasoning
            // is shown even when empty. Otherwise a missing map entry yields "".
            val displayedReasoning = if (isStreamingMessage) uiState.streamingReasoning else uiState.reasoningByMessageId[item.id].orEmpty()
            val isHighlighted = uiState.highlightedMessageId == item.id

            // Only the exact role "user" selects the user bubble. Every other role value goes to
            // the assistant card.
            if (item.role == "user") {
                // Remembering on the callback and the displayed content rebuilds the wrapper only
                // when one of them changes. This keeps one instance across recompositions.
                val previewAction = remember(onPreviewSketch, displayedContent) {
                    SketchPreviewClick(onPreviewSketch, displayedContent)
                }
                // Both branches use the same tag pattern, so a test can find either kind of
                // message by id.
                UserMessageBubble(
                    content = displayedContent,
                    imageAttachmentPaths = item.imageAttachmentPaths,
                    onPreviewSketch = previewAction,
                    isHighlighted = isHighlighted,
                    modifier = Modifier.testTag("chat_message_${item.id}"),
                )
            } else {
                // Quotes, quote exports and sketches use the same rule as content: an empty
                // streaming list keeps the stored one.
                val displayedQuotes = if (isStreamingMessage && uiState.streamingQuotes.isNotEmpty()) uiState.streamingQuotes else item.quotes
                val displayedQuoteExports = if (isStreamingMessage && uiState.streamingQuoteExports.isNotEmpty()) uiState.streamingQuoteExports else item.quoteExports
                val displayedSketches = if (isStreamingMessage && uiState.streamingSketches.isNotEmpty()) uiState.streamingSketches else item.sketches
                // Web searches follow the reasoning rule. The streaming list is used while
                // streaming even when empty, and a map miss gives an empty list.
                val displayedWebSearches = if (isStreamingMessage) uiState.streamingWebSearchDisplays else uiState.webSearchDisplaysByMessageId[item.id].orEmpty()
                val displayedStatus = item.status
                val activeToolStatus = if (isStreamingMessage) uiState.activeToolStatus else null
                val isExportingQuote = uiState.isExportingQuote
                // The loading and playing flags match by id, so only the one targeted message
                // shows either state.
                val isTtsLoading = uiState.ttsLoadingMessageId == item.id
                val isTtsPlaying = uiState.ttsPlayingMessageId == item.id
                // Actions appear only on the last assistant message, and only while nothing is
                // generating.
                val canRegenerate = item.isLastAssistant && !uiState.isGenerating
                val replyOptions = item.replyOptions
                val showUnverifiedBadge = item.showUnverifiedAmountBadge
                val copyAction = remember(onCopyMessage, displayedContent) {
                    CopyMessageAction(onCopyMessage, displayedContent)
                }
                // The key includes the whole item, so any change to the item rebuilds the
                // read-aloud action.
                val readAloudAction = remember(onToggleReadAloud, item, displayedContent, onTtsPlaceholder) {
                    ReadAloudToggleAction(onToggleReadAloud, item, displayedContent, onTtsPlaceholder)
                }
                AssistantMessageCard(
                    content = displayedContent,
                    isStreaming = isStreamingMessage,
                    quotes = displayedQuotes,
                    quoteExports = displayedQuoteExports,
                    exportingQuote = isExportingQuote,
                    onPreviewQuoteDetails = onPreviewQuoteDetails,
                    onMarkQuoteSent = onMarkQuoteSent,
                    onShareQuotePdf = onShareQuotePdf,
                    onExportQuoteExcel = onExportQuoteExcel,
                    onPreviewQuotePdf = onPreviewQuotePdf,
                    onShareExportFile = onShareExportFile,
                    onPreviewExportPdf = onPreviewExportPdf,
                    sketches = displayedSketches,
                    onPreviewSketch = onPreviewSketch,
                    onShareSketch = onShareSketch,
                    webSearches = displayedWebSearches,
                    status = displayedStatus,
                    activeToolStatus = activeToolStatus,
                    isHighlighted = isHighlighted,
                    isTtsLoading = isTtsLoading,
                    isTtsPlaying = isTtsPlaying,
                    showAssistantActions = canRegenerate,
                    replyOptions = replyOptions,
                    showUnverifiedBadge = showUnverifiedBadge,
                    onCopyReplyOption = onCopyReplyOption,
                    onCopyMessage = copyAction,
                    onRegenerateLast = onRegenerateLast,
                    onToggleReadAloud = readAloudAction,
                    reasoning = displayedReasoning,
                    modifier = Modifier.testTag("chat_message_${item.id}"),
                )
            }
        }
    }
}
