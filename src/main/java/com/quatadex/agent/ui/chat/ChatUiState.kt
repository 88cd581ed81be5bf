/*
 * Holds every value the chat screen shows as one immutable snapshot: the open thread and its
 * messages, the reply still being streamed, activation and quota, the client drawer, history
 * search, voice input and TTS playback. Every field has a default, so ChatUiState() on its own
 * describes a screen with no thread open, no messages, nothing generating and no dialog showing.
 * All properties are val, so a change means building a new instance, usually with the generated
 * copy. The generated equals compares every field, including the contents of the lists and maps.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.core.activation.QuotaSnapshot
import com.quatadex.agent.data.search.MessageSearchHit
import com.quatadex.agent.memory.MissedMemorySaveSignal
import com.quatadex.agent.tools.builtin.QuoteExportDisplay
import com.quatadex.agent.tools.builtin.QuoteResultDisplay
import com.quatadex.agent.tools.builtin.SketchResultDisplay
import com.quatadex.agent.tools.builtin.WebSearchToolDisplay
import com.quatadex.agent.ui.components.CompactionDividerUiModel
import com.quatadex.agent.ui.components.FactConflictUiItem
import com.quatadex.agent.ui.components.QuotePdfPreviewState

/**
 * The streaming fields hold the turn still being produced, while messages holds finished items.
 * Past web search cards and reasoning are kept in maps keyed by message id, so a message with no
 * entry has none to show. Each single nullable id, such as streamingMessageId,
 * highlightedMessageId, ttsLoadingMessageId and ttsPlayingMessageId, can point at no more than one
 * message at a time, and null means none. Following, in-progress and closed clients are three
 * separate lists rather than one list with a status field.
 */
data class ChatUiState(
    val currentThreadId: Long? = null,
    val currentClient: DrawerClientItem? = null,
    val threadTitle: String = "全局装修助手",
    val messages: List<ChatMessageItem> = emptyList(),
    val hasMoreHistory: Boolean = false,
    val isLoadingMore: Boolean = false,
    val streamingMessageId: Long? = null,
    val streamingText: String = "",
    val streamingReasoning: String = "",
    val activeToolStatus: String? = null,
    val streamingQuotes: List<QuoteResultDisplay> = emptyList(),
    val streamingQuoteExports: List<QuoteExportDisplay> = emptyList(),
    val streamingSketches: List<SketchResultDisplay> = emptyList(),
    val isGenerating: Boolean = false,
    val isCompacting: Boolean = false,
    val errorMessage: String? = null,
    val isRelayConfigured: Boolean = false,
    val isRelayStatusLoaded: Boolean = false,
    val isDemoMode: Boolean = false,
    val isDebugToolsAvailable: Boolean = false,
    val showActivationDialog: Boolean = false,
    val isFirstLaunchActivationPrompt: Boolean = false,
    val isActivatingCode: Boolean = false,
    val activationError: String? = null,
    val activationQuota: QuotaSnapshot = QuotaSnapshot(),
    val inputText: String = "",
    val pendingAttachmentPaths: List<String> = emptyList(),
    val drawerSearchQuery: String = "",
    val followingClients: List<DrawerClientItem> = emptyList(),
    val inProgressClients: List<DrawerClientItem> = emptyList(),
    val closedClients: List<DrawerClientItem> = emptyList(),
    val showCreateClientDialog: Boolean = false,
    val createClientError: String? = null,
    val isSearchDialogOpen: Boolean = false,
    val historySearchQuery: String = "",
    val historySearchResults: List<MessageSearchHit> = emptyList(),
    val isSearchingHistory: Boolean = false,
    val highlightedMessageId: Long? = null,
    val compactionEvents: List<CompactionDividerUiModel> = emptyList(),
    // 待用户回复的冲突 fact 列表。空 = 没有需要处理的冲突。
    val openFactConflicts: List<FactConflictUiItem> = emptyList(),
    // LLM 漏判的记忆保存信号。null = 没有漏判。
    val missedMemorySaveSignal: MissedMemorySaveSignal? = null,
    val previewingQuote: QuoteResultDisplay? = null,
    val isExportingQuote: Boolean = false,
    val pdfPreviewState: QuotePdfPreviewState? = null,
    val previewingSketch: SketchResultDisplay? = null,
    val globalRedirectClient: DrawerClientItem? = null,
    // Voice input state
    val isRecordingVoice: Boolean = false,
    val isCancellingVoice: Boolean = false,
    val isTranscribingVoice: Boolean = false,
    val voiceElapsedSeconds: Int = 0,
    val voiceAmplitude: Float = 0f,
    // Per-message TTS playback state
    val ttsLoadingMessageId: Long? = null,
    val ttsPlayingMessageId: Long? = null,
    // Web search tool cards for the active streaming turn.
    val streamingWebSearchDisplays: List<WebSearchToolDisplay> = emptyList(),
    // Persisted web search cards for historical turns, keyed by message id.
    val webSearchDisplaysByMessageId: Map<Long, List<WebSearchToolDisplay>> = emptyMap(),
    // Persisted reasoning text for historical turns, keyed by message id.
    val reasoningByMessageId: Map<Long, String> = emptyMap()
)
