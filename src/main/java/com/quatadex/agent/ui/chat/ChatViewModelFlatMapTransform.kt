/*
 * Supplies the message list for one thread: a null id yields a single empty list; otherwise the
 * latest 30 messages and olderMessages are merged by activeMessages whenever either changes.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.db.entity.MessageEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun ChatViewModel.emitActiveMessages(
    collector: FlowCollector<List<MessageEntity>>,
    threadId: Long?,
) {
    val initial = if (threadId == null) flowOf(emptyList())
    else {
        combine(
            dataSource.observeLatestMessages(threadId, 30),
            olderMessages,
        ) { latest, older -> activeMessages(older, latest) }
    }
    collector.emitAll(initial)
}
