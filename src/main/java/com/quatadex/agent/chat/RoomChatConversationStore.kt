/*
 * Stores chat clients, threads, messages and attachments through Room DAOs, and keeps an optional
 * full-text index of message content in step with message writes. The thread lookups first read
 * outside a transaction and only open one on a miss, where they check again before inserting. Any
 * message write that also touches the index runs inside database.withTransaction, so the message
 * row and its index row commit or roll back together. Index rows use the message id as their row
 * id, which lets later updates and interruptions replace or delete them by that id alone.
 */
package com.quatadex.agent.chat

import androidx.room.withTransaction
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.data.db.dao.AttachmentDao
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.data.db.dao.MessageFtsDao
import com.quatadex.agent.data.db.dao.ThreadDao
import com.quatadex.agent.data.db.entity.AttachmentEntity
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.data.db.entity.MessageFtsEntity
import com.quatadex.agent.data.db.entity.ThreadEntity
import com.quatadex.agent.data.search.CjkTokenizer
import com.quatadex.agent.data.search.MessageSearchRepository

/**
 * When messageFtsDao is left null, every write skips the index, and single-message inserts run
 * without opening a transaction.
 */
class RoomChatConversationStore(
    private val database: DreamDatabase,
    private val clientDao: ClientDao,
    private val threadDao: ThreadDao,
    private val messageDao: MessageDao,
    private val attachmentDao: AttachmentDao,
    private val clock: Clock = SystemWallClock,
    private val messageFtsDao: MessageFtsDao? = null
) : ChatConversationStore {
    override suspend fun getThread(threadId: Long): ThreadEntity? {
        return threadDao.getById(threadId)
    }

    /**
     * Most calls end here on the fast read, and only a miss pays for a transaction.
     */
    override suspend fun getOrCreateGlobalThread(): ThreadEntity {
        threadDao.getGlobalThread()?.let { return it }

        // Check again inside the transaction so only one global thread gets created.
        return database.withTransaction {
            threadDao.getGlobalThread() ?: run {
                val now = clock.nowMillis()
                val id = threadDao.insert(
                    ThreadEntity(
                        clientId = null,
                        updatedAt = now
                    )
                )
                // The row is read back after the insert; if that read returns null, an entity is
                // built from the new id and the same timestamp instead.
                threadDao.getById(id)
                    ?: ThreadEntity(
                        id = id,
                        clientId = null,
                        updatedAt = now
                    )
            }
        }
    }

    override suspend fun createClientWithThread(
        name: String,
        community: String,
        phone: String,
        status: String
    ): Pair<ClientEntity, ThreadEntity> {
        val cleanName = name.trim()
        // Checked before any transaction opens, so a name of only spaces throws
        // IllegalArgumentException and nothing is written.
        require(cleanName.isNotEmpty()) { "客户姓名不能为空" }

        return database.withTransaction {
            val now = clock.nowMillis()
            val client = ClientEntity(
                name = cleanName,
                community = community.trim(),
                phone = phone.trim(),
                status = status,
                createdAt = now,
                updatedAt = now
            )
            val clientId = clientDao.insert(client)

            val thread = ThreadEntity(
                clientId = clientId,
                updatedAt = now
            )
            val threadId = threadDao.insert(thread)

            // Returns local copies that carry the generated ids; the client's createdAt and
            // updatedAt and the thread's updatedAt all share one timestamp.
            client.copy(id = clientId) to thread.copy(id = threadId)
        }
    }

    override suspend fun getOrCreateClientThread(clientId: Long): ThreadEntity? {
        threadDao.getByClientId(clientId)?.let { return it }

        return database.withTransaction {
            // The labelled return leaves only the transaction block, so an existing thread is
            // returned as the method's result.
            threadDao.getByClientId(clientId)?.let { return@withTransaction it }
            // No thread is created for a client that does not exist.
            clientDao.getById(clientId) ?: return@withTransaction null

            val thread = ThreadEntity(
                clientId = clientId,
                updatedAt = clock.nowMillis()
            )
            val threadId = threadDao.insert(thread)
            // The result is built locally from the generated id rather than read back from the
            // database.
            thread.copy(id = threadId)
        }
    }

    override suspend fun getMessage(messageId: Long): MessageEntity? {
        return messageDao.getById(messageId)
    }

    override suspend fun insertMessage(message: MessageEntity): MessageEntity {
        val ftsDao = messageFtsDao
        // A message that will never be indexed needs only one write, so no transaction is opened
        // for it.
        if (ftsDao == null || !MessageSearchRepository.isIndexableMessage(message)) {
            return message.copy(id = messageDao.insert(message))
        }
        // The insert must come first because the index row is keyed by the id the insert
        // generates.
        return database.withTransaction {
            val id = messageDao.insert(message)
            val stored = message.copy(id = id)
            upsertFtsIfIndexable(ftsDao, stored)
            stored
        }
    }

    override suspend fun insertUserMessageWithAttachments(
        threadId: Long,
        content: String,
        tokenEstimate: Int,
        attachments: List<AttachmentDraft>
    ): MessageEntity {
        return database.withTransaction {
            val message = MessageEntity(
                threadId = threadId,
                role = "user",
                content = content,
                status = "complete",
                tokenEstimate = tokenEstimate,
                createdAt = clock.nowMillis()
            )
            val id = messageDao.insert(message)
            // An empty draft list skips insertAll, so the message is saved without attachment
            // rows.
            if (attachments.isNotEmpty()) {
                attachmentDao.insertAll(
                    attachments.map { draft ->
                        AttachmentEntity(
                            messageId = id,
                            path = draft.path,
                            mime = draft.mime,
                            sha256 = draft.sha256,
                            visionCaption = draft.visionCaption
                        )
                    }
                )
            }
            val stored = message.copy(id = id)
            // Only the message content is indexed; attachment fields never reach the index.
            messageFtsDao?.let { ftsDao ->
                upsertFtsIfIndexable(ftsDao, stored)
            }
            stored
        }
    }

    override suspend fun updateMessageOutcome(
        id: Long,
        content: String,
        status: String,
        toolCallsJson: String?,
        tokenEstimate: Int
    ) {
        val ftsDao = messageFtsDao
        if (ftsDao == null) {
            messageDao.updateOutcome(id, content, status, toolCallsJson, tokenEstimate)
            return
        }
        database.withTransaction {
            messageDao.updateOutcome(id, content, status, toolCallsJson, tokenEstimate)
            // The row is read back because updateOutcome takes only loose fields, and the
            // indexability check needs the whole stored entity. A missing row, or one that is no
            // longer indexable, has its index row deleted.
            val stored = messageDao.getById(id)
            if (stored == null || !MessageSearchRepository.isIndexableMessage(stored)) {
                ftsDao.deleteByRowId(id)
            } else {
                upsertFtsIfIndexable(ftsDao, stored)
            }
        }
    }

    override suspend fun listActiveCompleteMessages(threadId: Long, contextStartMsgId: Long): List<MessageEntity> {
        return messageDao.listActiveComplete(threadId, contextStartMsgId)
    }

    override suspend fun listAttachmentsByMessageIds(messageIds: List<Long>): Map<Long, List<AttachmentEntity>> {
        if (messageIds.isEmpty()) return emptyMap()
        // groupBy leaves out ids that have no attachments, so callers get no key for them rather
        // than an empty list.
        return attachmentDao.listByMessageIds(messageIds).groupBy { it.messageId }
    }

    override suspend fun getLastUserMessage(threadId: Long): MessageEntity? {
        // Walk pages from newest to oldest until a user message turns up.
        var beforeId: Long? = null
        while (true) {
            // The first call passes a null beforeId; each later call passes the id of the last row
            // in the previous page. For example, a page of 50 non-user rows ending at id 120 leads
            // to a next call with beforeId 120.
            val page = messageDao.listPageDesc(threadId, beforeId, PAGE_SCAN_SIZE)
            // An empty page means the thread has been fully scanned, so a thread with no user
            // message reads every page before returning null.
            if (page.isEmpty()) return null
            page.firstOrNull { it.role == "user" }?.let { return it }
            beforeId = page.last().id
        }
    }

    override suspend fun markMessagesInterruptedAfter(threadId: Long, afterMessageId: Long) {
        database.withTransaction {
            messageDao.listAfterAsc(threadId, afterMessageId).forEach { message ->
                if (message.status != "interrupted") {
                    messageDao.update(message.copy(status = "interrupted"))
                    messageFtsDao?.deleteByRowId(message.id)
                }
            }
        }
    }

    private suspend fun upsertFtsIfIndexable(ftsDao: MessageFtsDao, message: MessageEntity) {
        // The check is repeated here because insertUserMessageWithAttachments calls this without
        // checking first.
        if (!MessageSearchRepository.isIndexableMessage(message)) return
        val tokens = CjkTokenizer.tokenize(message.content)
        // Content that yields no tokens writes no index row.
        if (tokens.isNotEmpty()) {
            ftsDao.upsert(MessageFtsEntity(rowId = message.id, tokens = tokens))
        }
    }

    private companion object {
        /**
         * The number of rows fetched per page while getLastUserMessage searches backwards.
         */
        const val PAGE_SCAN_SIZE = 50
    }
}
