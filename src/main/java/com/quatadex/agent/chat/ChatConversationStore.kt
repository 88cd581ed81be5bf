/*
 * Declares the persistence operations chat needs: clients with their threads, one global thread,
 * messages and their attachments. All of them are suspending and return entities or plain
 * collections.
 */
package com.quatadex.agent.chat

import com.quatadex.agent.data.db.entity.AttachmentEntity
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.data.db.entity.ThreadEntity

interface ChatConversationStore {
    /**
     * Creates a client and its thread in one call and returns both.
     */
    suspend fun createClientWithThread(
        name: String,
        community: String = "",
        phone: String = "",
        status: String = "following",
    ): Pair<ClientEntity, ThreadEntity>
    suspend fun getOrCreateGlobalThread(): ThreadEntity
    suspend fun getOrCreateClientThread(clientId: Long): ThreadEntity?
    suspend fun getThread(threadId: Long): ThreadEntity?
    suspend fun getMessage(messageId: Long): MessageEntity?
    suspend fun listActiveCompleteMessages(threadId: Long, contextStartMsgId: Long): List<MessageEntity>
    suspend fun getLastUserMessage(threadId: Long): MessageEntity?
    suspend fun insertMessage(message: MessageEntity): MessageEntity
    /**
     * Stores the user message together with its attachment drafts and returns the saved message.
     */
    suspend fun insertUserMessageWithAttachments(
        threadId: Long,
        content: String,
        tokenEstimate: Int,
        attachments: List<AttachmentDraft>,
    ): MessageEntity
    /**
     * Sets a message's final content, status, tool-call JSON and token estimate in one call;
     * toolCallsJson may be null.
     */
    suspend fun updateMessageOutcome(
        id: Long,
        content: String,
        status: String,
        toolCallsJson: String?,
        tokenEstimate: Int,
    )
    /**
     * Groups attachments by the id of the message that owns them, for a batch of messages.
     */
    suspend fun listAttachmentsByMessageIds(messageIds: List<Long>): Map<Long, List<AttachmentEntity>>
    suspend fun markMessagesInterruptedAfter(threadId: Long, afterMessageId: Long)
}
