/*
 * Holds the chat screen's layers beyond the messages: compaction dividers, open fact conflicts and
 * an optional missed memory save signal.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.memory.MissedMemorySaveSignal
import com.quatadex.agent.ui.components.CompactionDividerUiModel
import com.quatadex.agent.ui.components.FactConflictUiItem

/**
 * Every field defaults to empty or null, so a bare constructor call means nothing to overlay.
 */
internal data class ChatMemoryAndCompactionOverlays(
    val compactionEvents: List<CompactionDividerUiModel> = emptyList(),
    val openFactConflicts: List<FactConflictUiItem> = emptyList(),
    val missedMemorySaveSignal: MissedMemorySaveSignal? = null,
)
