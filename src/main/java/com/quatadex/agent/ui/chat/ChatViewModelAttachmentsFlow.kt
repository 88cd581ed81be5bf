/*
 * Turns the message stream into an attachment map. Each upstream message list is filtered to
 * messages whose role is "user", and their ids are looked up through the view model's data source.
 * The map returned by that lookup is then emitted downstream, once per upstream list.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.db.entity.AttachmentEntity
import com.quatadex.agent.data.db.entity.MessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("MemberVisibilityCanBePrivate")
class ChatViewModelAttachmentsFlow(
    private val upstream: Flow<List<MessageEntity>>,
    private val model: ChatViewModel,
) : Flow<Map<Long, List<AttachmentEntity>>> {

    override suspend fun collect(collector: FlowCollector<Map<Long, List<AttachmentEntity>>>) {
        upstream.collect { messages ->
            val userMessageIds = messages.filter { it.role == "user" }.map { it.id }
            // A failed lookup emits an empty map rather than ending the flow.
            val attachments = runCatching { model.dataSource.listAttachmentsByMessageIds(userMessageIds) }.getOrElse { emptyMap() }
            collector.emit(attachments)
        }
    }
}
