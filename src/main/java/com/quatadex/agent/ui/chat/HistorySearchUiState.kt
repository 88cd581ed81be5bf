/*
 * Immutable history-search state whose defaults describe a closed panel with an empty query, no
 * results, no search running and no highlighted message.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.search.MessageSearchHit

data class HistorySearchUiState(
    val isOpen: Boolean = false,
    val query: String = "",
    val results: List<MessageSearchHit> = emptyList(),
    val isSearching: Boolean = false,
    val highlightedMessageId: Long? = null,
)
