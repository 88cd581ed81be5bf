/*
 * Turns each iLink poll response into inbox rows, groups a sender's consecutive messages into
 * sessions, and asks the sender through a numbered menu which client a session belongs to.
 * processPollBatch runs under sessionMutex: it maps the wire messages and either consumes a
 * numeric menu reply as an attribution choice or queues the message as a new item. Inserts,
 * attribution updates, consumed-reply markers, the session snapshot and the cursor are committed
 * in one transaction, and only if the binding generation is still current. Replies, media
 * downloads, silence timers and menu or timeout flushes follow the commit, and session state is
 * kept as JSON in dbMeta, keyed by binding id.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.log.AppLogger
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.ILinkStateDao
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.DbMetaEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.inbox.AttributionParseResult
import com.quatadex.agent.inbox.ClientAttribution
import com.quatadex.agent.inbox.ClientMenuOption
import com.quatadex.agent.inbox.InboundSessionSnapshot
import com.quatadex.agent.inbox.InboundSessionState
import com.quatadex.agent.inbox.SessionSplitter
import com.quatadex.agent.inbox.stage2.InboxStage2Trigger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Stage 1：收取 iLink 消息 → 分配 session → 发送客户归属菜单。
 *
 * - 同一发送人的连续消息按静默窗口合并为一个 session
 * - 无法发送菜单或菜单发送失败、超时时，把 session 标为 `needs_client`
 */
class Stage1ILinkBatchProcessor(
    private val mapper: ILinkInboundMapper,
    private val stateRepository: ILinkStateRepository,
    private val iLinkStateDao: ILinkStateDao,
    private val inboxDao: InboxDao,
    private val clientDao: ClientDao,
    private val iLinkApi: ILinkApi,
    private val sessionSplitter: SessionSplitter,
    private val mediaDownloadCoordinator: MediaDownloadCoordinator,
    private val transactionRunner: InboxTransactionRunner,
    private val logger: AppLogger,
    private val dispatchers: DispatchersProvider,
    private val clock: Clock = SystemWallClock,
    private val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatchers.io),
    private val scheduleSilenceTimers: Boolean = true,
    private val stage2Trigger: InboxStage2Trigger = InboxStage2Trigger.NoOp,
    private val dbMeta: com.quatadex.agent.data.db.dao.DbMetaDao? = null,
    private val mediaCredentialVault: ILinkMediaCredentialVault? = null,
) : ILinkBatchProcessor {

    /**
     * One pending timer job per sender; rescheduling cancels the old job, so only the timer for
     * the sender's latest burst flushes.
     */
    private val silenceTimerJobs = ConcurrentHashMap<String, Job>()
    /**
     * Binding id whose snapshot is currently restored into sessionSplitter. Null forces
     * loadSessions to reload, and while it is null persistSessions writes nothing.
     */
    private var loadedBinding: String? = null
    /**
     * Serializes poll batches and timer flushes so sessionSplitter is never changed by two
     * coroutines at once; flushLocked relies on the caller holding it.
     */
    private val sessionMutex = Mutex()

    /**
     * Reloads only when the binding id changed. A missing or undecodable snapshot, one saved for
     * another binding, or an absent dbMeta all lead to an empty restore, so sessions never carry
     * over between bindings.
     */
    private suspend fun loadSessions() {
        val bindingId = stateRepository.bindingId()
        if (bindingId == loadedBinding) return
        val stored = dbMeta?.get(SESSION_META)?.value
        val snapshot = stored?.let {
            // runCatching turns corrupt JSON into null, which takes the empty-state branch instead
            // of failing the poll.
            runCatching { Json.decodeFromString(InboundSessionSnapshot.serializer(), it) }.getOrNull()
        }
        if (snapshot != null && snapshot.bindingId == bindingId) {
            sessionSplitter.restore(snapshot)
            loadedBinding = bindingId
        } else {
            sessionSplitter.restore(InboundSessionSnapshot())
            loadedBinding = bindingId
        }
    }

    /**
     * Saves the splitter's snapshot under SESSION_META; it does nothing before loadSessions has
     * set a binding, or when dbMeta is absent.
     */
    private suspend fun persistSessions() {
        val bindingId = loadedBinding ?: return
        val payload = Json.encodeToString(
            InboundSessionSnapshot.serializer(),
            sessionSplitter.snapshot(bindingId),
        )
        dbMeta?.upsert(com.quatadex.agent.data.db.entity.DbMetaEntity(SESSION_META, payload))
    }

    override suspend fun processPollBatch(
        response: ILinkGetUpdatesResponse,
        nowMillis: Long,
    ): ILinkPollCommitResult = sessionMutex.withLock {
        val responseGeneration = response.bindingGeneration
        // Client timeouts and responses tagged with a generation other than the current one are
        // reported as superseded before any session state is loaded or changed. A response with no
        // generation passes this check.
        if (
            response.isClientTimeout ||
            (responseGeneration != null && responseGeneration != stateRepository.generation.value)
        ) {
            return@withLock stateRepository.supersededResult()
        }
        loadSessions()
        // Stale-token and error responses go to handlePollResult with no items; sessions are
        // loaded but nothing is inserted.
        if (response.isStaleToken || response.isError) {
            return@withLock stateRepository.handlePollResult(
                response,
                emptyList(),
                nowMillis,
            )
        }

        // Clients are listed once per batch and used to turn stored menu client ids back into
        // numbered options.
        val clients = clientDao.listAll()
        val pendingInserts = mutableListOf<PendingItemInsert>()
        val pendingAttributionDbOps = mutableListOf<PendingAttributionDbOp>()
        val outboundReplies = mutableListOf<OutboundReplyTask>()
        val touchedSenders = mutableSetOf<String>()
        val bindingId = checkNotNull(loadedBinding)
        // Taken before any assignSession or markMenuResolved call so the splitter can be rolled
        // back when the commit is skipped or throws.
        val preCommitSessions = sessionSplitter.snapshot(bindingId, true)
        // Keys of option replies consumed in this batch; they are written in the transaction, so a
        // redelivered copy of the same reply is skipped by the dbMeta check below.
        val silenceConsumedKeys = mutableSetOf<String>()
        val seenThisResponse = mutableSetOf<String>()

        val commit = try {
            for (wire in response.msgs) {
                val wireType = wire.message.messageType
                if (wireType == ILinkMessageType.BOT) {
                    // type=2 的消息不进入 inbox
                    continue
                }

                for (mapped in mapper.mapAll(wire, nowMillis)) {
                    // 同一响应内 externalId 去重
                    if (!seenThisResponse.add(mapped.externalId)) continue

                    // An item already stored is queued with its stored entity and no sealed
                    // credential, and it skips menu handling and session assignment.
                    val existing = inboxDao.getBySourceAndExternalId("wechat_ilink", mapped.externalId)
                    if (existing != null) {
                        pendingInserts.add(PendingItemInsert(existing, mapped))
                        continue
                    }

                    val silenceKey = "ilink.control.$bindingId.${mapped.externalId}"
                    // Only a wire message with exactly one item whose text ClientAttribution
                    // accepts as a control reply can count as a menu answer.
                    val looksLikeOption =
                        wire.message.itemList.size == 1 &&
                            ClientAttribution.looksLikeControlReply(mapped.rawText.orEmpty())
                    // A reply already consumed under this binding is dropped and is not stored
                    // again as an inbox item.
                    if (looksLikeOption && dbMeta?.get(silenceKey) != null) {
                        continue
                    }

                    // 菜单已超时或回复早于菜单发出时，不视为在等待菜单
                    var pendingMenu = sessionSplitter.getAwaitingMenu(mapped.fromUserId)
                    // The reply time is clamped to now, so a future-dated source time cannot fall
                    // inside the window. Example with a menu sent at 1000 and a 60000 ms timeout:
                    // a reply at 50000 is accepted, one at 61000 gives 60000 >= timeout and is
                    // rejected, and one at 900 is earlier than the menu. A menu without a sent
                    // time never counts.
                    if (pendingMenu != null) {
                        val menuSentAt = pendingMenu.menuSentAtMillis
                        if (menuSentAt != null) {
                            val replyAt = mapped.sourceTimeMillis.coerceAtMost(nowMillis)
                            if (replyAt < menuSentAt || replyAt - menuSentAt >= sessionSplitter.attributionTimeoutMs) {
                                pendingMenu = null
                            }
                        } else {
                            pendingMenu = null
                        }
                    }

                    // 只有等待菜单时的单条文本选项回复才尝试消费；其它消息作为新消息正常入 inbox
                    if (
                        pendingMenu != null &&
                        !mapped.isMergedForward &&
                        mapped.msgType == "text" &&
                        looksLikeOption
                    ) {
                        // Options are rebuilt from the client ids stored when the menu was sent,
                        // so the numbers match the menu the sender saw even if clients changed
                        // since.
                        val offeredClients = resolveOptionsForMenu(pendingMenu.menuClientIds, clients)
                        val parse = ClientAttribution.parseNumericReply(mapped.rawText.orEmpty(), offeredClients)
                        // SelectedClient and DeferToInbox consume the reply: the key is marked,
                        // the menu is resolved in the splitter and the DB change is deferred to
                        // the transaction. Invalid leaves the menu open and only produces a hint.
                        val notification = when (parse) {
                            is AttributionParseResult.SelectedClient -> {
                                silenceConsumedKeys += silenceKey
                                sessionSplitter.markMenuResolved(mapped.fromUserId)
                                pendingAttributionDbOps += PendingAttributionDbOp.BindClient(
                                    sessionId = pendingMenu.sessionId,
                                    fromUserId = mapped.fromUserId,
                                    clientId = parse.option.clientId,
                                )
                                "已归到【${parse.option.formatLabel()}】，共 ${pendingMenu.itemCount} 条资料已进入待整理队列。"
                            }
                            AttributionParseResult.DeferToInbox -> {
                                silenceConsumedKeys += silenceKey
                                sessionSplitter.markMenuResolved(mapped.fromUserId)
                                pendingAttributionDbOps += PendingAttributionDbOp.MarkNeedsClient(
                                    sessionId = pendingMenu.sessionId,
                                    fromUserId = mapped.fromUserId,
                                )
                                "已先放入收件箱，可在 App「收件箱」随时选择归属客户。"
                            }
                            is AttributionParseResult.Invalid -> {
                                // Example: with offered numbers 1, 2 and 3 the hint reads "请回复数字
                                // 1、2、3，或回复 0 先放收件箱。"
                                val hint = if (offeredClients.isNotEmpty()) {
                                    val validNumbers = offeredClients.joinToString("、") { it.number.toString() }
                                    "请回复数字 $validNumbers，或回复 0 先放收件箱。"
                                } else {
                                    "当前无可用客户序号，请回复 0 先放收件箱。"
                                }
                                "${parse.reason}。$hint"
                            }
                        }
                        // Uses the reply's own context token, falling back to the session's latest
                        // one; the message is sent only after the commit.
                        outboundReplies += OutboundReplyTask(
                            toUserId = mapped.fromUserId,
                            contextToken = mapped.contextToken ?: pendingMenu.latestContextToken,
                            text = notification,
                        )
                        // Consumed replies stop here; an invalid option reply goes on to be stored
                        // as a normal item.
                        if (silenceKey in silenceConsumedKeys) continue
                    }

                    // A parent id equal to the message's own id is ignored.
                    val replyToId = mapped.parentExternalId?.takeIf { it != mapped.externalId }
                    val parent = replyToId?.let {
                        inboxDao.getBySourceAndExternalId("wechat_ilink", it)
                    }
                    // A reply to an already stored item joins the parent's session without
                    // assignSession, so it neither touches the sender's timer nor extends a
                    // session. The client is copied only from an explicitly attributed parent,
                    // with stage "received". A parent queued earlier in this same batch is not in
                    // the DB yet and is not found here.
                    if (parent != null) {
                        val inheritsClient = parent.clientId != null && parent.attribution == "explicit"
                        val sealedMedia = sealMediaMetaForStorage(mapped)
                        var entity = mapped.toInboxItemEntity(parent.sessionId, nowMillis).copy(
                            mediaMetaJson = sealedMedia.first,
                        )
                        if (inheritsClient) {
                            entity = entity.copy(
                                clientId = parent.clientId,
                                attribution = parent.attribution,
                                stage = "received",
                            )
                        }
                        pendingInserts.add(PendingItemInsert(entity, mapped, sealedCredentialRef = sealedMedia.second))
                    } else {
                        // Otherwise the splitter decides whether the message extends the sender's
                        // current session or opens a new one, and the sender's silence timer will
                        // be rearmed.
                        val session = sessionSplitter.assignSession(
                            mapped.fromUserId,
                            mapped.sourceTimeMillis,
                            mapped.contextToken,
                        )
                        touchedSenders.add(session.fromUserId)
                        val sealedMedia = sealMediaMetaForStorage(mapped)
                        val entity = mapped.toInboxItemEntity(session.sessionId, nowMillis).copy(
                            mediaMetaJson = sealedMedia.first,
                        )
                        pendingInserts.add(PendingItemInsert(entity, mapped, sealedCredentialRef = sealedMedia.second))
                    }
                }
            }

            // ifCurrent runs the transaction only if the generation still matches; a null result
            // takes the superseded path below.
            stateRepository.ifCurrent(responseGeneration) {
                transactionRunner.runInTransaction {
                    // Inserted ids line up by index with pendingInserts, which the post-commit
                    // loop relies on.
                    val insertedIds = pendingInserts.map { inboxDao.insert(it.entity) }
                    for (op in pendingAttributionDbOps) {
                        when (op) {
                            is PendingAttributionDbOp.BindClient ->
                                inboxDao.bindSessionClient(op.sessionId, op.clientId)
                            is PendingAttributionDbOp.MarkNeedsClient ->
                                inboxDao.markSessionNeedsClient(op.sessionId)
                        }
                    }
                    for (key in silenceConsumedKeys) {
                        dbMeta?.upsert(DbMetaEntity(key, nowMillis.toString()))
                    }
                    // Saved inside the transaction so the stored session snapshot and the cursor
                    // always move together.
                    persistSessions()
                    val cursorAfter = response.getUpdatesBuf
                    iLinkStateDao.updateCursor(cursorAfter, nowMillis)
                    insertedIds to cursorAfter
                }
            } ?: run {
                // Superseded after mapping: sealed credentials are purged and the splitter is
                // rolled back, so nothing from this batch survives.
                pendingInserts.forEach { pending ->
                    mediaCredentialVault?.purge(pending.sealedCredentialRef)
                }
                sessionSplitter.restore(preCommitSessions)
                return@withLock stateRepository.supersededResult()
            }
        } catch (e: Throwable) {
            // On any failure, including cancellation, the same rollback runs and the exception is
            // rethrown.
            pendingInserts.forEach { pending ->
                mediaCredentialVault?.purge(pending.sealedCredentialRef)
            }
            sessionSplitter.restore(preCommitSessions)
            // Clearing the binding makes the next call reload the persisted snapshot instead of
            // trusting the restored in-memory state.
            if (dbMeta != null) loadedBinding = null
            throw e
        }
        val insertedIds = commit.first
        val cursorAfter = commit.second
        // A missing or non-positive id (getOrNull gives -1) counts as not inserted: its credential
        // is purged and no download or forward notice follows.
        for ((index, pending) in pendingInserts.withIndex()) {
            val insertedId = insertedIds.getOrNull(index) ?: -1L
            if (insertedId <= 0L) {
                mediaCredentialVault?.purge(pending.sealedCredentialRef)
            }
            if (insertedId > 0 && pending.entity.mediaStatus == "pending") {
                mediaDownloadCoordinator.enqueueDownload(insertedId)
            }
            // The merged-forward notice goes out only for an inserted item that carries a
            // non-blank context token.
            if (insertedId > 0 && pending.mapped.isMergedForward) {
                val contextToken = pending.mapped.contextToken
                if (!contextToken.isNullOrBlank()) {
                    outboundReplies += OutboundReplyTask(
                        toUserId = pending.mapped.fromUserId,
                        contextToken = contextToken,
                        text = MERGED_FORWARD_CORRECTION_TEXT,
                    )
                }
            }
        }

        // Reply failures are logged in sendReplySafely and never change the commit result.
        for (task in outboundReplies) {
            sendReplySafely(task.toUserId, task.contextToken, task.text)
        }

        if (scheduleSilenceTimers && touchedSenders.isNotEmpty()) {
            touchedSenders.forEach { rescheduleSilenceTimer(it) }
        }

        // Flushing here handles sessions whose window has already passed without waiting for a
        // timer.
        flushLocked(nowMillis)

        // Stage 2 is triggered when this batch bound a client, or when any queued item, existing
        // ones included, has a client and mediaStatus "none".
        val attributed = pendingAttributionDbOps.any { it is PendingAttributionDbOp.BindClient } ||
            pendingInserts.any {
                it.entity.clientId != null &&
                    it.entity.mediaStatus == "none"
            }
        if (attributed) {
            stage2Trigger.enqueueIfNeeded()
        }

        // A null cursor is reported as an empty string.
        ILinkPollCommitResult.Success(
            insertedIds,
            cursorAfter.orEmpty(),
        )
    }

    /**
     * Entry point for the timers and outside callers; it takes the mutex and loads sessions before
     * flushing.
     */
    suspend fun flushSilenceAndTimeouts(nowMillis: Long = clock.nowMillis()) {
        sessionMutex.withLock {
            loadSessions()
            flushLocked(nowMillis)
        }
    }

    /**
     * Caller must hold sessionMutex. Every session in one flush gets menus numbered from the same
     * client listing; unanswered menus past the timeout are then marked needs_client and the
     * snapshot is saved.
     */
    private suspend fun flushLocked(nowMillis: Long) {
        val ready = sessionSplitter.drainReadyForAttributionMenu(nowMillis)
        if (ready.isNotEmpty()) {
            val current = clientDao.listAll()
            val menuOptions = ClientAttribution.buildMenuOptions(current)
            val offeredIds = menuOptions.map { it.clientId }
            for (session in ready) {
                dispatchMenuForSession(
                    session = session,
                    menuOptions = menuOptions,
                    offeredIds = offeredIds,
                    nowMillis = nowMillis,
                )
            }
        }

        val timedOut = sessionSplitter.drainTimedOutMenus(nowMillis)
        for (session in timedOut) {
            inboxDao.markSessionNeedsClient(session.sessionId)
        }
        persistSessions()
    }

    /**
     * Without a reply token or a usable bot token, or with a demo token, the session goes straight
     * to needs_client. While the sender already has a menu open it returns without sending or
     * marking. Otherwise the menu is recorded and persisted before the send, and a failed send
     * resolves it and marks the session needs_client.
     */
    private suspend fun dispatchMenuForSession(
        session: InboundSessionState,
        menuOptions: List<ClientMenuOption>,
        offeredIds: List<Long>,
        nowMillis: Long,
    ) {
        val replyToken = session.latestContextToken?.takeIf { it.isNotBlank() }
        val botToken = stateRepository.getBotToken()
        if (replyToken == null || botToken.isNullOrBlank() || VariantInboxSupport.isDemoToken(botToken)) {
            inboxDao.markSessionNeedsClient(session.sessionId)
            sessionSplitter.finishReady(session.sessionId)
            return
        }

        if (sessionSplitter.getAwaitingMenu(session.fromUserId) != null) {
            return
        }

        sessionSplitter.markMenuSent(session, nowMillis, offeredIds)
        persistSessions()

        val text = ClientAttribution.formatMenuPrompt(session.itemCount, menuOptions)
        val sent = sendReplySafely(session.fromUserId, replyToken, text)
        if (!sent) {
            sessionSplitter.markMenuResolved(session.fromUserId)
            inboxDao.markSessionNeedsClient(session.sessionId)
        }
    }

    /**
     * Returns true only when the API call returned normally. It returns false when the binding
     * changed since loading, the lease has no token, the context token is blank, the token is a
     * demo token, or the call threw; cancellation is rethrown so the coroutine still stops.
     */
    private suspend fun sendReplySafely(
        toUserId: String,
        contextToken: String?,
        text: String,
    ): Boolean {
        val lease = stateRepository.pollLease()
        if (stateRepository.bindingId() != loadedBinding) return false
        val botToken = lease.token ?: return false
        if (contextToken.isNullOrBlank() || VariantInboxSupport.isDemoToken(botToken)) return false
        try {
            iLinkApi.sendTextMessage(
                botToken = botToken,
                toUserId = toUserId,
                text = text,
                contextToken = contextToken,
                baseUrl = lease.state.apiBaseUrl,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w(TAG, "发送 iLink 回复失败 to=$toUserId: ${e.message}")
            return false
        }
        return true
    }

    /**
     * The first wake comes just after the silence window, to send menus; the second comes after
     * the attribution timeout, to expire an unanswered menu. The extra 100 ms keeps each wake past
     * its deadline. Example: with a 30000 ms window and a 600000 ms timeout, the flushes run about
     * 30.1 s and 630.2 s after the sender's last message.
     */
    private fun rescheduleSilenceTimer(senderKey: String) {
        silenceTimerJobs[senderKey]?.cancel()
        silenceTimerJobs[senderKey] = appScope.launch(dispatchers.io) {
            delay(sessionSplitter.silenceWindowMs + 100L)
            flushSilenceAndTimeouts(clock.nowMillis())
            delay(sessionSplitter.attributionTimeoutMs + 100L)
            flushSilenceAndTimeouts(clock.nowMillis())
        }
    }

    /**
     * With a vault and sensitive credentials, the stored JSON is replaced by the sealed meta and
     * its credentialRef is returned for later purging; otherwise the original JSON and the media's
     * own ref are returned.
     */
    private fun sealMediaMetaForStorage(mapped: ILinkInboundMessage): Pair<String?, String?> {
        val media = mapped.mediaMeta
        val vault = mediaCredentialVault
        if (media != null && vault != null && media.hasSensitiveCredentials()) {
            val sealed = vault.seal(media)
            return OkHttpILinkApi.defaultJson.encodeToString(ILinkMediaMeta.serializer(), sealed) to sealed.credentialRef
        }
        return mapped.mediaMetaJson to media?.credentialRef
    }

    private fun resolveOptionsForMenu(
        offeredClientIds: List<Long>,
        allClients: List<ClientEntity>,
    ): List<ClientMenuOption> {
        if (offeredClientIds.isEmpty()) return emptyList()
        val byId = allClients.associateBy { it.id }
        // Numbers come from positions in the offered list, so a deleted client leaves a gap.
        // Example: offered [7, 9, 4] with 9 deleted gives options 1→7 and 3→4.
        return offeredClientIds.mapIndexedNotNull { index, clientId ->
            byId[clientId]?.let { client ->
                ClientMenuOption(
                    index + 1,
                    clientId,
                    client.name,
                    client.community,
                )
            }
        }
    }

    companion object {
        private const val TAG = "Stage1BatchProc"
        /**
         * dbMeta key that holds the JSON session snapshot.
         */
        private const val SESSION_META = "ilink.attribution.sessions"

        /** 收到合并转发时回复给发送人的提示。 */
        const val MERGED_FORWARD_CORRECTION_TEXT =
            "这是‘合并转发’，我看不到里面的内容，请改用手机‘滚动长截屏’发给我"
    }

    /**
     * Reply queued during mapping and sent only after a successful commit.
     */
    private data class OutboundReplyTask(
        val toUserId: String,
        val contextToken: String?,
        val text: String,
    )

    /**
     * sealedCredentialRef is purged when the item is not inserted or the batch is rolled back.
     */
    private data class PendingItemInsert(
        val entity: InboxItemEntity,
        val mapped: ILinkInboundMessage,
        val sealedCredentialRef: String? = null,
    )

    /**
     * Attribution changes chosen during mapping, applied inside the commit transaction after the
     * item inserts.
     */
    private sealed interface PendingAttributionDbOp {
        val fromUserId: String
        val sessionId: String

        data class BindClient(
            override val sessionId: String,
            override val fromUserId: String,
            val clientId: Long,
        ) : PendingAttributionDbOp

        data class MarkNeedsClient(
            override val sessionId: String,
            override val fromUserId: String,
        ) : PendingAttributionDbOp
    }
}
