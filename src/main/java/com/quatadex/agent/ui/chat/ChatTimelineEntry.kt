/*
 * Models the chat timeline as messages mixed with compaction markers, each exposing a string key
 * built from its ids.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.ui.components.CompactionDividerUiModel

sealed interface ChatTimelineEntry {
    val stableKey: String

    data class Message(val item: ChatMessageItem) : ChatTimelineEntry {
        /**
         * The prefix keeps message keys apart from marker keys even when the numeric ids match.
         */
        override val stableKey: String = "msg_${item.id}"
    }

    data class CompactionMarker(val event: CompactionDividerUiModel) : ChatTimelineEntry {
        /**
         * Two markers with the same id but different cutoffMsgId values get different keys.
         */
        override val stableKey: String = "compact_${event.id}_${event.cutoffMsgId}"
    }
}
