/*
 * Turns the upstream flows into one ChatUiState stream by combining them and rebuilding the whole
 * state from the latest value of each on every emission. The combined values are read by position,
 * so the order of flows given to the constructor must match the indices cast below, or collection
 * fails with a ClassCastException. Turn state, messages filtered to the active thread, drafts,
 * drawer groups and overlay bundles are merged, and the ChatViewModel is consulted for quote
 * syncing and capability flags. Nothing is cached between emissions.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.chat.GlobalClientMentionDetector
import com.quatadex.agent.chat.TurnState
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.tools.builtin.QuoteExportDisplay
import com.quatadex.agent.tools.builtin.QuoteResultDisplay
import com.quatadex.agent.tools.builtin.SketchResultDisplay
import com.quatadex.agent.tools.builtin.WebSearchToolDisplay
import com.quatadex.agent.ui.chat.voice.TtsPlaybackState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

/**
 * Each collection builds a fresh combine, so separate collectors do not share upstream
 * subscriptions.
 */
class ChatViewModelCombinedFlow(
    private val flows: Array<Flow<*>>,
    private val model: ChatViewModel
) : Flow<ChatUiState> {
    /**
     * combine produces its first ChatUiState only after every flow has emitted at least once.
     */
    override suspend fun collect(collector: FlowCollector<ChatUiState>) {
        collector.emitAll(combine(*flows) { values ->
        val activeThreadId = values[0] as Long?
        val selectedClient = values[1] as DrawerClientItem?
        val persistedMessages = (values[2] as List<MessageEntity>).filter { it.threadId == activeThreadId }
        val state = values[3] as TurnState
        val hasMoreHistory = values[4] as Boolean
        val isLoadingMore = values[5] as Boolean
        // Drafts are keyed by a nullable thread id, so the null key holds the draft when there is
        // no thread; a missing entry gives empty text and no images.
        val currentDraft = (values[6] as Map<Long?, ChatViewModel.Draft>)[activeThreadId]
        val draftText = currentDraft?.text ?: ""
        val draftImages = currentDraft?.paths ?: emptyList()
        val drawerSearchQuery = values[7] as String
        val drawerClients = values[8] as DrawerClientGroups
        val relayStatus = values[9] as ChatViewModel.RelayStatusBundle
        val showCreateClientDialog = values[10] as Boolean
        val createClientError = values[11] as String?
        val dismissedError = values[12] as TurnState.Error?
        val search = values[13] as HistorySearchUiState
        val insights = values[14] as ChatMemoryAndCompactionOverlays
        val quoteOverlay = values[15] as ChatViewModel.QuoteOverlayState
        val auxBundle = values[16] as ChatViewModel.ChatAuxBundle
        val activation = values[17] as ChatViewModel.ChatActivationOverlay
        val quotesById = quoteOverlay.quotesById
        val resultPreviewQuote = quoteOverlay.previewQuote
        val voiceState = auxBundle.voice
        val ttsState = auxBundle.tts
        val webSearchDisplays = auxBundle.searchDisplays
        val attachmentsByMsgId = auxBundle.attachmentsByMsgId
        // Compacting counts as in flight, but only Streaming supplies the message id, partial text
        // and completed displays; in every other state these fall back to null or empty.
        val isTurnInFlight = state is TurnState.Streaming || state is TurnState.Compacting
        val streaming = state as? TurnState.Streaming
        // Each quote result is re-resolved against the current quotesById map on every emission.
        val activeQuoteDisplays = streaming?.completedDisplays
            ?.filterIsInstance<QuoteResultDisplay>()
            ?.map { display ->
                model.syncQuoteDisplay(display, quotesById)
            }
            .orEmpty()
        val activeQuoteExports = streaming?.completedDisplays
            ?.filterIsInstance<QuoteExportDisplay>()
            .orEmpty()
        val activeSketches = streaming?.completedDisplays
            ?.filterIsInstance<SketchResultDisplay>()
            .orEmpty()
        val annotatedMessages = buildAnnotatedChatMessages(
            persistedMessages,
            streaming?.messageId,
            isTurnInFlight,
            streaming?.completedDisplays ?: emptyList(),
            quotesById
        )
        // Only the content of the most recent user-role message is used; it is null when the
        // thread has none.
        val lastUserMessage = annotatedMessages.lastOrNull { it.role == "user" }?.content
        val mention = GlobalClientMentionDetector.detectTargetClient(
            selectedClient == null,
            draftText,
            lastUserMessage,
            drawerClients.allClients
        )
        // A turn error equal to the separately tracked one is not shown again; the key error is the fallback.
        val resultError = (state as? TurnState.Error)?.takeIf { it != dismissedError }
        // Example: if state is an Error equal to dismissedError, resultError is null and keyError
        // is shown if present; a different Error shows its own message even when a key error
        // exists.
        val displayError =
            resultError?.error?.message ?: relayStatus.keyError

        // Activation is offered automatically while nothing is configured and the first-launch prompt is not dismissed.
        val resolvedActivationDialogOpen =
            model.activationManager != null && !model.isDebugToolsAvailable && !relayStatus.isConfigured && !relayStatus.isDemo && !activation.firstLaunchDismissed
        // A dialog the user opened stays open whatever the configuration; the automatic case is
        // reported separately as resolved && !userOpened.
        val openActivation =
            activation.userOpenedDialog || resolvedActivationDialogOpen
        // With no selected client a fixed global title is used; a blank community gives just the
        // name, otherwise name and community are joined by a middle dot.
        val resolvedDrawerTitle = when {
            selectedClient == null -> "全局装修助手"
            selectedClient.community.isNotBlank() -> "${selectedClient.name} · ${selectedClient.community}"
            else -> selectedClient.name
        }
        val displayEntities = annotatedMessages
            .map { msg ->
                when (msg.role) {
                    "user" -> {
                        // Attachments are kept only if their mime starts with image/, ignoring
                        // case: "IMAGE/png" is kept, "application/pdf" is dropped. A message with
                        // no images is returned without a copy.
                        val images = attachmentsByMsgId[msg.id]
                            ?.filter { it.mime.startsWith("image/", ignoreCase = true) }
                            ?.map { it.path }
                            .orEmpty()
                        if (images.isNotEmpty()) msg.copy(imageAttachmentPaths = images) else msg
                    }
                    "assistant" -> {
                        // A blank assistant message takes fallbackStreamedContent for its id only
                        // when that text is non-blank.
                        if (msg.content.isBlank()) {
                            val fallbackContent = auxBundle.fallbackStreamedContent[msg.id]
                            if (fallbackContent != null && fallbackContent.isNotBlank()) msg.copy(content = fallbackContent) else msg
                        } else msg
                    }
                    else -> msg
                }
            }

        // Arguments are positional and must follow the constructor's parameter order. The TTS ids
        // are set only in the Loading and Playing states respectively, and live web-search
        // displays come from the streaming turn.
        return@combine ChatUiState(
                activeThreadId,
                selectedClient,
                resolvedDrawerTitle,
                displayEntities,
                hasMoreHistory,
                isLoadingMore,
                streaming?.messageId,
                streaming?.partialContent ?: "",
                streaming?.partialReasoning ?: "",
                streaming?.activeToolStatus,
                activeQuoteDisplays,
                activeQuoteExports,
                activeSketches,
                isTurnInFlight,
                state is TurnState.Compacting,
                displayError,
                relayStatus.isConfigured,
                true,
                relayStatus.isDemo,
                model.isDebugToolsAvailable,
                openActivation,
                resolvedActivationDialogOpen && !activation.userOpenedDialog,
                activation.isActivating,
                activation.errorMessage,
                relayStatus.quota,
                draftText,
                draftImages,
                drawerSearchQuery,
                drawerClients.following,
                drawerClients.inProgress,
                drawerClients.closed,
                showCreateClientDialog,
                createClientError,
                search.isOpen,
                search.query,
                search.results,
                search.isSearching,
                search.highlightedMessageId,
                insights.compactionEvents,
                insights.openFactConflicts,
                insights.missedMemorySaveSignal,
                resultPreviewQuote,
                quoteOverlay.isExporting,
                quoteOverlay.pdfPreview,
                quoteOverlay.previewSketch,
                mention,
                voiceState.isRecordingVoice,
                voiceState.isCancellingVoice,
                voiceState.isTranscribingVoice,
                voiceState.voiceElapsedSeconds,
                auxBundle.voiceAmplitude,
                (ttsState as? TtsPlaybackState.Loading)?.messageId,
                (ttsState as? TtsPlaybackState.Playing)?.messageId,
                streaming?.completedDisplays
                    ?.filterIsInstance<WebSearchToolDisplay>()
                    .orEmpty(),
                webSearchDisplays,
                auxBundle.reasoningMap,
            )

        })
    }
}
