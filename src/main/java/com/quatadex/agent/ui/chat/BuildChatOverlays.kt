/*
 * Packs compaction dividers, open fact conflicts and the missed-memory-save signal into the single
 * overlay object that the chat UI renders.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.memory.MissedMemorySaveSignal
import com.quatadex.agent.ui.components.CompactionDividerUiModel
import com.quatadex.agent.ui.components.FactConflictUiItem

/**
 * The lists and the signal are passed through as given, with no filtering or sorting, and open
 * fact conflicts fill the openFactConflicts field.
 */
internal fun buildChatOverlays(
    compactionDividers: List<CompactionDividerUiModel>,
    factConflicts: List<FactConflictUiItem>,
    missedMemorySaveSignal: MissedMemorySaveSignal,
): ChatMemoryAndCompactionOverlays = ChatMemoryAndCompactionOverlays(
    compactionEvents = compactionDividers,
    openFactConflicts = factConflicts,
    missedMemorySaveSignal = missedMemorySaveSignal,
)
