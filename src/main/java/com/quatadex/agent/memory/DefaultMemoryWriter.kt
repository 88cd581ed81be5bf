/*
 * Runs every memory write one at a time. An unbounded channel feeds a single background coroutine
 * on the IO dispatcher. Each submit caller suspends on its own deferred until that coroutine
 * completes it with a result. Undo commands replay the JSON snapshots kept in the op log. Other
 * commands are wrapped into a batch and executed inside one txRunner block, where each handler
 * runs scope/kind rules, the credibility rule, the safety scan and a version check, then writes an
 * op row. Any rule failure throws AbortTransactionException, which carries the exact result
 * returned to the caller.
 */
package com.quatadex.agent.memory

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.FactConflictDao
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.dao.ThreadDao
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.FactConflictEntity
import com.quatadex.agent.data.db.entity.MemoryItemEntity
import com.quatadex.agent.data.db.entity.MemoryOpEntity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json

/**
 * [MemoryWriter] 默认实现：经 [Channel] + 后台协程串行化所有记忆写入，
 * 单次批量 = 单个事务（失败整批回滚），写入前经 [SafetyScanner] 扫描。
 *
 * 事务策略：通过 [txRunner] 在单个外部事务包裹下访问 DAO，批内子方法复用外层事务。撤销语义：“按快照还原 → 标记已撤销”。
 */
class DefaultMemoryWriter(
    appScope: CoroutineScope,
    dispatchers: DispatchersProvider,
    private val memoryDao: MemoryDao,
    private val clientFactDao: ClientFactDao,
    private val factConflictDao: FactConflictDao,
    private val threadDao: ThreadDao,
    private val safetyScanner: SafetyScanner,
    private val txRunner: MemoryTransactionRunner,
    private val clock: Clock = SystemWallClock,
    private val json: Json = defaultJson
) : MemoryWriter {

    /** 所有记忆写入的串行化通道：各调用方 suspend 在 [submit] 上直到命令被处理并返回 CommitResult。 */
    private val channel = Channel<RequestEnvelope>(Channel.UNLIMITED)

    /** 消息信封：携带命令与回调的可挂起 Deferred，实现“顺序消费命令 → suspend 调用方直到写入完成”。 */
    private data class RequestEnvelope(
        val command: MemoryCommand,
        val deferred: CompletableDeferred<CommitResult>
    )

    /**
     * Only this one coroutine reads the channel, so commands execute strictly in the order they
     * were sent. Transactions issued by this writer therefore never overlap each other.
     */
    init {
        // The consumer lives in the caller-supplied appScope. Cancelling that scope ends the loop
        // and runs the finally block below.
        appScope.launch(dispatchers.io) {
            try {
                // The for loop ends normally only once the channel is closed and every envelope
                // already buffered has been received.
                for (req in channel) {
                    val result = try {
                        executeCommand(req.command)
                    } catch (e: AbortTransactionException) {
                        // The carried Rejected or Conflict result is returned as-is. It is not
                        // flattened into a generic rejection message.
                        e.failure
                    } catch (e: Throwable) {
                        // Any other throwable becomes a Rejected result, using its message or the
                        // fallback text. Examples are DAO failures and JSON decode errors during
                        // undo. The loop then continues with the next envelope.
                        MemoryCommitResult.Rejected(e.message ?: "记忆写入失败")
                    }
                    // Completing the deferred resumes the suspended submit caller with this
                    // result.
                    req.deferred.complete(result)
                }
            } finally {
                // Closing the channel here means later submit calls fail at send instead of
                // queueing envelopes that no one will ever read.
                channel.close()
                // 协程结束后的残留命令统一回被拒绝：避免 await() 调用方挂起。
                while (true) {
                    // tryReceive fails once the buffer is empty, so getOrNull returns null and the
                    // drain loop breaks.
                    val pending = channel.tryReceive().getOrNull() ?: break
                    // Every envelope still queued when the consumer stops receives a rejection, so
                    // none of their awaiting callers stay suspended.
                    pending.deferred.complete(MemoryCommitResult.Rejected("MemoryWriter 已停止"))
                }
            }
        }
    }

    /**
     * The channel capacity is UNLIMITED, so send does not wait for space. The caller suspends only
     * in await, until the consumer has processed this command. On a closed channel, send throws
     * ClosedSendChannelException.
     */
    override suspend fun submit(command: MemoryCommand): CommitResult {
        val deferred = CompletableDeferred<CommitResult>()
        channel.send(RequestEnvelope(command, deferred))
        return deferred.await()
    }

    /** 关闭写入通道；后台协程处理完已入队命令后退出。 */
    fun close() {
        // After close, the consumer still processes envelopes already queued, because the for loop
        // drains the buffer before exiting.
        channel.close()
    }

    // --------------- 命令分发 -----------------

    private suspend fun executeCommand(command: MemoryCommand): MemoryCommitResult {
        // Undo commands open their own transaction. Every command type that is not a batch or an
        // undo is wrapped into a one-command batch, so single writes follow exactly the same
        // validation and audit path as batches.
        return when (command) {
            is CommitBatchCommand -> executeBatch(command)
            is UndoOpCommand -> txRunner.runInTransaction {
                // One timestamp is taken per transaction, so the restored row and the op's undone
                // marker share the same time.
                val now = clock.nowMillis()
                // An unknown op id returns Rejected from inside the block rather than throwing.
                val op = memoryDao.getOpById(command.opId)
                    ?: return@runInTransaction MemoryCommitResult.Rejected("未找到操作记录 id=${command.opId}")
                // An op that is already undone yields NoOp, so repeating an undo changes nothing.
                if (op.undoneAt != null) {
                    MemoryCommitResult.NoOp("操作 #${command.opId} 已撤销")
                } else {
                    // Conflicts thrown by undoSingleOp are not caught on this path. They propagate
                    // to the consumer loop, which returns the carried failure.
                    undoSingleOp(op, now)
                    MemoryCommitResult.Applied(
                        batchId = op.batchId,
                        opIds = listOf(op.id)
                    )
                }
            }
            is UndoBatchCommand -> txRunner.runInTransaction {
                val now = clock.nowMillis()
                // Only ops that are not yet undone are considered. Re-running a batch undo after
                // one of its ops was undone individually touches only the remaining ops.
                val ops = memoryDao.listOpsByBatch(command.batchId).filter { it.undoneAt == null }
                if (ops.isEmpty()) {
                    MemoryCommitResult.NoOp("批次 ${command.batchId} 无可撤销变更")
                } else {
                    // Ops are undone in the order listOpsByBatch returns them. Each one must pass
                    // its own version check, and the first failure aborts the whole undo.
                    ops.forEach { undoSingleOp(it, now) }
                    // The reported op ids are exactly the ops undone in this call, not every op of
                    // the batch.
                    MemoryCommitResult.Applied(
                        batchId = command.batchId,
                        opIds = ops.map { it.id }
                    )
                }
            }
            else -> executeBatch(CommitBatchCommand(batchId = extractBatchId(command), commands = listOf(command)))
        }
    }

    /**
     * Each supported command type contributes its own batchId. Any other type gets a fresh id from
     * newBatchId.
     */
    private fun extractBatchId(command: MemoryCommand): String = when (command) {
        is CreateMemoryItemCommand -> command.batchId
        is UpdateMemoryItemCommand -> command.batchId
        is SupersedeMemoryItemCommand -> command.batchId
        is DeleteMemoryItemCommand -> command.batchId
        is UpsertClientFactCommand -> command.batchId
        is ResolveFactConflictCommand -> command.batchId
        is CommitBatchCommand -> command.batchId
        else -> newBatchId()
    }

    // --------------- 批量事务 -----------------

    private suspend fun executeBatch(batch: CommitBatchCommand): MemoryCommitResult {
        // A batch that carries only an extraction cursor is still executed, so that the cursor can
        // advance with no memory changes.
        if (batch.commands.isEmpty() && batch.extractionCursor == null) {
            return MemoryCommitResult.NoOp("空提交批次")
        }
        // An abort thrown inside the transaction block is caught here. Its carried result becomes
        // the batch reply.
        return try {
        txRunner.runInTransaction {
            // All writes and op rows in the batch share this single timestamp.
            val now = clock.nowMillis()
            val opIds = mutableListOf<Long>()
            val itemIds = mutableListOf<Long>()
            val conflictIds = mutableListOf<Long>()
            // This stays null unless the batch consists of exactly one fact upsert that went to
            // the conflict queue.
            var conflictSingle: MemoryCommitResult.FactConflictCreated? = null

            // Commands run in list order. The first abort skips every later command and the cursor
            // step.
            batch.commands.forEach { cmd ->
                when (val outcome = executeSingleInTx(cmd, batch.batchId, now)) {
                    is SingleOutcome.CreatedOrUpdated -> {
                        opIds += outcome.opIds
                        itemIds += outcome.itemIds
                    }
                    is SingleOutcome.ConflictCreated -> {
                        opIds += outcome.opId
                        conflictIds += outcome.conflictId
                        // Only a lone command without a cursor reports FactConflictCreated. For
                        // example, with two upserts where the second conflicts, the reply is
                        // Applied, and conflictIds contains the new conflict id.
                        if (batch.commands.size == 1 && batch.extractionCursor == null) {
                            conflictSingle = MemoryCommitResult.FactConflictCreated(
                                batchId = batch.batchId,
                                opId = outcome.opId,
                                conflictId = outcome.conflictId,
                                clientId = outcome.clientId,
                                factKey = outcome.factKey
                            )
                        }
                    }
                    // A NoOp outcome adds no op id, item id or conflict id to the reply.
                    SingleOutcome.NoOp -> {}
                }
            }

            // 游标 CAS 在记忆写入之后执行：游标推进失败 → 整批回滚。
            val cursor = batch.extractionCursor
            var cursorAdvanced = false
            if (cursor != null) {
                // The update succeeds only if the thread's stored last extracted message id still
                // equals the expected value. It then moves to the new id.
                val rows = threadDao.advanceExtractionCursorCas(
                    id = cursor.threadId,
                    expected = cursor.expectedLastExtractedMsgId,
                    next = cursor.newLastExtractedMsgId,
                    updatedAt = now
                )
                // Zero rows means the stored cursor did not equal the expected value. The abort
                // discards this batch's memory writes together with the cursor step.
                if (rows != 1) {
                    throw AbortTransactionException(
                        MemoryCommitResult.Conflict("提取游标 CAS 冲突：thread=${cursor.threadId}")
                    )
                }
                cursorAdvanced = true
            }
            // A single conflicting command overrides the Applied summary. Every other case returns
            // Applied with the ids collected above.
            conflictSingle ?: MemoryCommitResult.Applied(
                batchId = batch.batchId,
                opIds = opIds,
                affectedItemIds = itemIds,
                conflictIds = conflictIds,
                cursorAdvanced = cursorAdvanced
            )
        }
        } catch (e: AbortTransactionException) {
            e.failure
        }
    }

    /**
     * Per-command result that executeBatch merges into a single reply.
     */
    private sealed interface SingleOutcome {
        /**
         * A supersede returns two op ids and two item ids. A fact upsert returns op ids only.
         */
        data class CreatedOrUpdated(val opIds: List<Long>, val itemIds: List<Long> = emptyList()) : SingleOutcome
        data class ConflictCreated(val opId: Long, val conflictId: Long, val clientId: Long, val factKey: String) : SingleOutcome
        data object NoOp : SingleOutcome
    }

    /**
     * Nested batches and undo commands inside a batch hit the else branch, which aborts the entire
     * batch.
     */
    private suspend fun executeSingleInTx(cmd: MemoryCommand, batchId: String, now: Long): SingleOutcome {
        return when (cmd) {
            is CreateMemoryItemCommand -> handleCreateItem(cmd, batchId, now)
            is UpdateMemoryItemCommand -> handleUpdateItem(cmd, batchId, now)
            is SupersedeMemoryItemCommand -> handleSupersedeItem(cmd, batchId, now)
            is DeleteMemoryItemCommand -> handleDeleteItem(cmd, batchId, now)
            is UpsertClientFactCommand -> handleUpsertFact(cmd, batchId, now)
            is ResolveFactConflictCommand -> handleResolveConflict(cmd, batchId, now)
            else -> throw AbortTransactionException(
                MemoryCommitResult.Rejected("不支持的批量命令类型: ${cmd::class.simpleName}")
            )
        }
    }

    // --------------- 单条写入：不变量校验 + 审计 -----------------

    private suspend fun handleCreateItem(cmd: CreateMemoryItemCommand, batchId: String, now: Long): SingleOutcome {
        // All checks run before the insert, so rejected content never reaches the table. The scan
        // sees the raw content, but the trimmed text is what gets stored.
        validateScopeAndKind(cmd.scope, cmd.clientId, cmd.kind)
        validateGlobalCredibility(cmd.scope, cmd.kind, cmd.confidence, cmd.actor)
        scanContentOrAbort(cmd.content)

        // Every new item starts at version 1 with status active. Undo later compares the row
        // against this version.
        val entity = MemoryItemEntity(
            version = 1,
            scope = cmd.scope,
            clientId = cmd.clientId,
            level = cmd.level,
            kind = cmd.kind,
            content = cmd.content.trim(),
            confidence = cmd.confidence,
            status = "active",
            supersededBy = null,
            pinned = cmd.pinned,
            validUntil = cmd.validUntil,
            sourceRef = cmd.sourceRef,
            createdAt = now,
            updatedAt = now
        )
        // The generated id is copied into the snapshot, because undo finds the row again through
        // the snapshot's id.
        val id = memoryDao.insertItem(entity)
        val inserted = entity.copy(id = id)
        // A null before snapshot marks this op as a creation. Undoing it soft-deletes the row
        // instead of restoring field values.
        val opId = recordOp(
            batchId = batchId,
            actor = cmd.actor,
            action = ACTION_CREATE_MEMORY,
            targetTable = TABLE_MEMORY_ITEMS,
            targetId = id.toString(),
            beforeJson = null,
            afterJson = json.encodeToString(MemoryItemSnapshotDto.serializer(), MemoryItemSnapshotDto.fromEntity(inserted)),
            reason = cmd.reason,
            now = now
        )
        return SingleOutcome.CreatedOrUpdated(listOf(opId), listOf(id))
    }

    private suspend fun handleUpdateItem(cmd: UpdateMemoryItemCommand, batchId: String, now: Long): SingleOutcome {
        val before = memoryDao.getItemById(cmd.itemId)
            ?: throw AbortTransactionException(MemoryCommitResult.Rejected("记忆条目不存在 id=${cmd.itemId}"))
        // The owner check runs before anything else, so a window that does not own the item gets
        // Rejected and never reaches the version check.
        checkConversationOwner(cmd.actor, cmd.owner, before)

        // A null field in the command means keep the current value.
        val newKind = cmd.kind ?: before.kind
        val newConfidence = cmd.confidence ?: before.confidence
        // Scope and clientId always come from the existing row, so an update can never move an
        // item between scopes or clients.
        validateScopeAndKind(before.scope, before.clientId, newKind)

        // 当前 kind 与变更后 kind 均校验：global 域的 owner_style/company_rule 条目无法被低可信度路径改写。
        validateGlobalCredibility(before.scope, before.kind, newConfidence, cmd.actor)
        validateGlobalCredibility(before.scope, newKind, newConfidence, cmd.actor)
        // Unlike create, the content is trimmed before scanning, so exactly the stored text is
        // scanned.
        val newContent = cmd.content?.trim() ?: before.content
        scanContentOrAbort(newContent)

        // This early check reports both versions in its message. The DAO check below also guards
        // the actual write.
        if (before.version != cmd.expectedVersion) {
            throw AbortTransactionException(
                MemoryCommitResult.Conflict(
                    "乐观锁拒绝写入：memory_items#${before.id} expected v${cmd.expectedVersion}, actual v${before.version}"
                )
            )
        }
        val newLevel = cmd.level ?: before.level
        val newStatus = cmd.status ?: before.status
        val newSupersededBy = cmd.supersededBy ?: before.supersededBy
        val newPinned = cmd.pinned ?: before.pinned
        // clearValidUntil takes precedence over validUntil. With clearValidUntil true and
        // validUntil set, the field becomes null.
        val newValidUntil = if (cmd.clearValidUntil) null else (cmd.validUntil ?: before.validUntil)
        val newSourceRef = cmd.sourceRef ?: before.sourceRef

        // expectedVersion makes the DAO write conditional on the row still being at that version.
        val rows = memoryDao.updateItemWithVersionCheck(
            id = before.id,
            expectedVersion = cmd.expectedVersion,
            content = newContent,
            kind = newKind,
            level = newLevel,
            confidence = newConfidence,
            status = newStatus,
            supersededBy = newSupersededBy,
            pinned = newPinned,
            validUntil = newValidUntil,
            sourceRef = newSourceRef,
            updatedAt = now
        )
        // Any count other than one row aborts the batch as a Conflict.
        if (rows != 1) {
            throw AbortTransactionException(
                MemoryCommitResult.Conflict("乐观锁更新冲突：memory_items#${before.id}")
            )
        }

        // The after snapshot is built in memory as version plus one. Undo later compares that
        // number with the live row, so it has to match what updateItemWithVersionCheck stores.
        val after = before.copy(
            version = before.version + 1,
            level = newLevel,
            kind = newKind,
            content = newContent,
            confidence = newConfidence,
            status = newStatus,
            supersededBy = newSupersededBy,
            pinned = newPinned,
            validUntil = newValidUntil,
            sourceRef = newSourceRef,
            updatedAt = now
        )
        val opId = recordOp(
            batchId = batchId,
            actor = cmd.actor,
            action = ACTION_UPDATE_MEMORY,
            targetTable = TABLE_MEMORY_ITEMS,
            targetId = before.id.toString(),
            beforeJson = json.encodeToString(MemoryItemSnapshotDto.serializer(), MemoryItemSnapshotDto.fromEntity(before)),
            afterJson = json.encodeToString(MemoryItemSnapshotDto.serializer(), MemoryItemSnapshotDto.fromEntity(after)),
            reason = cmd.reason,
            now = now
        )
        return SingleOutcome.CreatedOrUpdated(listOf(opId), listOf(before.id))
    }

    /**
     * The old row is kept and marked superseded, and a new row holds the replacement content.
     */
    private suspend fun handleSupersedeItem(cmd: SupersedeMemoryItemCommand, batchId: String, now: Long): SingleOutcome {
        val before = memoryDao.getItemById(cmd.targetItemId)
            ?: throw AbortTransactionException(MemoryCommitResult.Rejected("待替代记忆条目不存在 id=${cmd.targetItemId}"))
        checkConversationOwner(cmd.actor, cmd.owner, before)

        val newKind = cmd.newKind ?: before.kind
        validateScopeAndKind(before.scope, before.clientId, newKind)
        // Both the old kind and the new kind pass the credibility rule, as in handleUpdateItem.
        validateGlobalCredibility(before.scope, before.kind, cmd.newConfidence, cmd.actor)
        validateGlobalCredibility(before.scope, newKind, cmd.newConfidence, cmd.actor)
        scanContentOrAbort(cmd.newContent)

        // Checking the version before the insert stops a stale request from leaving an orphan new
        // row behind.
        if (before.version != cmd.expectedVersion) {
            throw AbortTransactionException(
                MemoryCommitResult.Conflict(
                    "乐观锁拒绝替代：memory_items#${before.id} expected v${cmd.expectedVersion}, actual v${before.version}"
                )
            )
        }

        // The new row inherits scope and clientId. Optional fields fall back to the old row, and
        // there is no way to clear validUntil here.
        val newEntity = MemoryItemEntity(
            version = 1,
            scope = before.scope,
            clientId = before.clientId,
            level = cmd.newLevel ?: before.level,
            kind = newKind,
            content = cmd.newContent.trim(),
            confidence = cmd.newConfidence,
            status = "active",
            supersededBy = null,
            pinned = cmd.pinned ?: before.pinned,
            validUntil = cmd.validUntil ?: before.validUntil,
            sourceRef = cmd.sourceRef ?: before.sourceRef,
            createdAt = now,
            updatedAt = now
        )
        // The new id must exist before the old row is updated, because supersededBy points to it.
        val newId = memoryDao.insertItem(newEntity)
        val newEntityWithId = newEntity.copy(id = newId)

        // 新行插入后再更新旧行：状态置为 superseded，supersededBy 指向新行 id。
        val rows = memoryDao.updateItemWithVersionCheck(
            id = before.id,
            expectedVersion = cmd.expectedVersion,
            content = before.content,
            kind = before.kind,
            level = before.level,
            confidence = before.confidence,
            status = "superseded",
            supersededBy = newId,
            pinned = before.pinned,
            validUntil = before.validUntil,
            sourceRef = before.sourceRef,
            updatedAt = now
        )
        // If the old row moved on in the meantime, the abort also discards the row just inserted.
        if (rows != 1) {
            throw AbortTransactionException(
                MemoryCommitResult.Conflict("乐观锁替代冲突：memory_items#${before.id}")
            )
        }

        // Only version, status, supersededBy and updatedAt change on the old row, so the snapshot
        // copies those four onto before.
        val beforeAfterUpdate = before.copy(
            version = before.version + 1,
            status = "superseded",
            supersededBy = newId,
            updatedAt = now
        )

        // Two ops are written. Undoing the supersede op restores the old row's prior status and
        // link. Undoing the create op soft-deletes the new row.
        val opSupersede = recordOp(
            batchId = batchId,
            actor = cmd.actor,
            action = ACTION_SUPERSEDE_MEMORY,
            targetTable = TABLE_MEMORY_ITEMS,
            targetId = before.id.toString(),
            beforeJson = json.encodeToString(MemoryItemSnapshotDto.serializer(), MemoryItemSnapshotDto.fromEntity(before)),
            afterJson = json.encodeToString(
                MemoryItemSnapshotDto.serializer(),
                MemoryItemSnapshotDto.fromEntity(beforeAfterUpdate)
            ),
            reason = cmd.reason,
            now = now
        )
        val opCreate = recordOp(
            batchId = batchId,
            actor = cmd.actor,
            action = ACTION_CREATE_MEMORY,
            targetTable = TABLE_MEMORY_ITEMS,
            targetId = newId.toString(),
            beforeJson = null,
            afterJson = json.encodeToString(MemoryItemSnapshotDto.serializer(), MemoryItemSnapshotDto.fromEntity(newEntityWithId)),
            reason = cmd.reason,
            now = now
        )
        return SingleOutcome.CreatedOrUpdated(listOf(opSupersede, opCreate), listOf(before.id, newId))
    }

    /**
     * A delete is a soft delete. It reuses the update path with status deleted, so it gets the
     * same owner, credibility, scan and version checks, and it is audited as update_memory.
     */
    private suspend fun handleDeleteItem(cmd: DeleteMemoryItemCommand, batchId: String, now: Long): SingleOutcome {
        val update = UpdateMemoryItemCommand(
            batchId = batchId,
            actor = cmd.actor,
            itemId = cmd.itemId,
            expectedVersion = cmd.expectedVersion,
            status = "deleted",
            owner = cmd.owner,
            reason = cmd.reason
        )
        return handleUpdateItem(update, batchId, now)
    }

    private suspend fun handleUpsertFact(cmd: UpsertClientFactCommand, batchId: String, now: Long): SingleOutcome {
        // clientId <= 0 视为全局窗口：不允许写 client_facts
        if (cmd.clientId <= 0) {
            throw AbortTransactionException(MemoryCommitResult.Rejected("全局窗口不允许写入客户硬事实"))
        }
        // Both values are trimmed first, so input made only of whitespace counts as empty and is
        // rejected.
        val factKey = cmd.factKey.trim()
        val valueText = cmd.valueText.trim()
        if (factKey.isEmpty() || valueText.isEmpty()) {
            throw AbortTransactionException(MemoryCommitResult.Rejected("factKey 与 valueText 不能为空"))
        }

        // The unit is scanned only when it is not blank.
        scanContentOrAbort(valueText)
        cmd.unit?.let { u -> if (u.isNotBlank()) scanContentOrAbort(u) }

        // Blank decimal and unit values become null, so a unit of only spaces compares equal to a
        // stored null in the duplicate check below.
        val newDecimal = cmd.valueDecimal?.trim()?.takeIf { it.isNotEmpty() }
        val newUnit = cmd.unit?.trim()?.takeIf { it.isNotEmpty() }

        val existing = clientFactDao.get(cmd.clientId, factKey)

        // A null expectedVersion skips this check. When no fact exists yet, any expected version
        // passes.
        cmd.expectedVersion?.let { expected ->
            if (existing != null && existing.version != expected) {
                throw AbortTransactionException(
                    MemoryCommitResult.Conflict(
                        "乐观锁拒绝写入硬事实 ${cmd.clientId}:$factKey expected v$expected, actual v${existing.version}"
                    )
                )
            }
        }

        if (existing == null) {
            // 无既有事实：直接插入。
            val entity = ClientFactEntity(
                clientId = cmd.clientId,
                factKey = factKey,
                valueText = valueText,
                valueDecimal = newDecimal,
                unit = newUnit,
                confidence = cmd.confidence,
                sourceRef = cmd.sourceRef,
                version = 1,
                updatedAt = now
            )
            // A brand-new fact starts at version 1, matching the after snapshot that undo will
            // compare against.
            clientFactDao.upsert(entity)
            val opId = recordOp(
                batchId = batchId,
                actor = cmd.actor,
                action = ACTION_UPSERT_FACT,
                targetTable = TABLE_CLIENT_FACTS,
                targetId = factTargetId(cmd.clientId, factKey),
                beforeJson = null,
                afterJson = json.encodeToString(ClientFactSnapshotDto.serializer(), ClientFactSnapshotDto.fromEntity(entity)),
                reason = cmd.reason,
                now = now
            )
            return SingleOutcome.CreatedOrUpdated(listOf(opId))
        }

        // 既有事实：用户确认路径优先覆盖。
        val incomingConfirmed = isAuthoritativeConfidence(cmd.confidence)
        // Only user_explicit and user_confirmed count as authoritative. Null and every other value
        // do not.
        val existingConfirmed = isAuthoritativeConfidence(existing.confidence)

        // Only a non-authoritative proposal against an authoritative fact is queued. Every other
        // pairing overwrites. For example, kb_derived over user_explicit goes to the conflict
        // queue, while user_confirmed over anything overwrites.
        if (!incomingConfirmed && existingConfirmed) {
            // 低可信度候选 → 落冲突队列，不覆盖硬事实。
            // fast path：内容完全相同 → 跳过冲突队列。
            if (existing.valueText == valueText &&
                existing.valueDecimal == newDecimal &&
                existing.unit == newUnit
            ) {
                // An identical proposal creates neither a conflict nor an op.
                return SingleOutcome.NoOp
            }
            // The unit is folded into the text. For example, "120" with unit "sqm" becomes "120
            // sqm", and the decimal value is not stored on the conflict.
            val proposedValue = if (newUnit != null) "$valueText $newUnit" else valueText
            val conflict = FactConflictEntity(
                clientId = cmd.clientId,
                factKey = factKey,
                proposedValue = proposedValue,
                confidence = cmd.confidence,
                sourceRef = cmd.sourceRef,
                status = "open",
                createdAt = now
            )
            // The conflict row is stored with status open, which handleResolveConflict requires
            // before it will act.
            val conflictId = factConflictDao.insert(conflict)
            val conflictWithId = conflict.copy(id = conflictId)
            val opId = recordOp(
                batchId = batchId,
                actor = cmd.actor,
                action = ACTION_CREATE_FACT_CONFLICT,
                targetTable = TABLE_FACT_CONFLICTS,
                targetId = conflictId.toString(),
                beforeJson = null,
                afterJson = json.encodeToString(FactConflictSnapshotDto.serializer(), FactConflictSnapshotDto.fromEntity(conflictWithId)),
                reason = cmd.reason,
                now = now
            )
            return SingleOutcome.ConflictCreated(
                opId = opId,
                conflictId = conflictId,
                clientId = cmd.clientId,
                factKey = factKey
            )
        }

        // 覆盖更新：版本号自增。
        val rows = clientFactDao.updateWithVersionCheck(
            clientId = cmd.clientId,
            factKey = factKey,
            expectedVersion = existing.version,
            valueText = valueText,
            valueDecimal = newDecimal,
            unit = newUnit,
            confidence = cmd.confidence,
            sourceRef = cmd.sourceRef,
            updatedAt = now
        )
        // Here the version check compares against the version just read, not cmd.expectedVersion.
        // Zero rows means the fact changed between the read and this write.
        if (rows != 1) {
            throw AbortTransactionException(
                MemoryCommitResult.Conflict("乐观锁更新硬事实冲突 ${cmd.clientId}:$factKey")
            )
        }
        // As with memory items, the snapshot's version is the old version plus one, so that undo
        // can match it against the live row.
        val after = existing.copy(
            valueText = valueText,
            valueDecimal = newDecimal,
            unit = newUnit,
            confidence = cmd.confidence,
            sourceRef = cmd.sourceRef,
            version = existing.version + 1,
            updatedAt = now
        )
        val opId = recordOp(
            batchId = batchId,
            actor = cmd.actor,
            action = ACTION_UPSERT_FACT,
            targetTable = TABLE_CLIENT_FACTS,
            targetId = factTargetId(cmd.clientId, factKey),
            beforeJson = json.encodeToString(ClientFactSnapshotDto.serializer(), ClientFactSnapshotDto.fromEntity(existing)),
            afterJson = json.encodeToString(ClientFactSnapshotDto.serializer(), ClientFactSnapshotDto.fromEntity(after)),
            reason = cmd.reason,
            now = now
        )
        return SingleOutcome.CreatedOrUpdated(listOf(opId))
    }

    private suspend fun handleResolveConflict(cmd: ResolveFactConflictCommand, batchId: String, now: Long): SingleOutcome {
        val before = factConflictDao.getById(cmd.conflictId)
            ?: throw AbortTransactionException(MemoryCommitResult.Rejected("事实冲突记录不存在 id=${cmd.conflictId}"))
        // A conflict that is already accepted or rejected yields NoOp, so resolving it twice
        // changes nothing.
        if (before.status != "open") {
            // 幂等：已被处理则视为无操作。
            return SingleOutcome.NoOp
        }
        val newStatus = if (cmd.accept) "accepted" else "rejected"
        // The status changes before any fact write. If the following upsert aborts, this change is
        // discarded with the rest of the batch.
        factConflictDao.updateStatus(before.id, newStatus)
        val afterConflict = before.copy(status = newStatus)
        val opIds = mutableListOf<Long>()
        val opId = recordOp(
            batchId = batchId,
            actor = cmd.actor,
            action = ACTION_RESOLVE_FACT_CONFLICT,
            targetTable = TABLE_FACT_CONFLICTS,
            targetId = before.id.toString(),
            beforeJson = json.encodeToString(FactConflictSnapshotDto.serializer(), FactConflictSnapshotDto.fromEntity(before)),
            afterJson = json.encodeToString(FactConflictSnapshotDto.serializer(), FactConflictSnapshotDto.fromEntity(afterConflict)),
            reason = cmd.reason,
            now = now
        )
        opIds += opId
        if (cmd.accept) {
            // Accepting a conflict writes the proposal as a user_confirmed fact. Because that is
            // authoritative, handleUpsertFact overwrites an existing fact and never opens a new
            // conflict. For example, "1,250.5 sqm" is stored as text, with decimal "1250.5" and
            // unit null.
            val upsert = UpsertClientFactCommand(
                batchId = batchId,
                actor = cmd.actor,
                clientId = before.clientId,
                factKey = before.factKey,
                valueText = before.proposedValue,
                valueDecimal = extractDecimalCandidate(before.proposedValue),
                unit = null,
                confidence = "user_confirmed",
                sourceRef = before.sourceRef,
                reason = cmd.reason
            )
            val upsertOutcome = handleUpsertFact(upsert, batchId, now)
            // The op ids of the fact write are appended after the resolve op id.
            if (upsertOutcome is SingleOutcome.CreatedOrUpdated) {
                opIds += upsertOutcome.opIds
            }
        }
        // The list is reported as CreatedOrUpdated with no item ids, because no memory item is
        // touched.
        return SingleOutcome.CreatedOrUpdated(opIds)
    }

    // --------------- 撤销语义 -----------------

    private suspend fun undoSingleOp(op: MemoryOpEntity, now: Long) {
        // Dispatch depends on the op's target table, not on its action name.
        when (op.targetTable) {
            TABLE_MEMORY_ITEMS -> undoMemoryItemOp(op, now)
            TABLE_CLIENT_FACTS -> undoClientFactOp(op, now)
            TABLE_FACT_CONFLICTS -> undoFactConflictOp(op)
            else -> throw AbortTransactionException(
                MemoryCommitResult.Rejected("不支持撤销表 ${op.targetTable}")
            )
        }
        // The op is marked undone only after the restore step succeeded. Anything other than one
        // updated row aborts the whole undo.
        val updated = memoryDao.markOpUndone(op.id, now)
        if (updated != 1) {
            throw AbortTransactionException(
                MemoryCommitResult.Conflict("操作 #${op.id} 撤销状态并发冲突")
            )
        }
    }

    private suspend fun undoMemoryItemOp(op: MemoryOpEntity, now: Long) {
        // A missing after snapshot is Rejected. Malformed JSON throws a decoding error instead,
        // which the consumer loop turns into a Rejected result.
        val after = op.afterJson?.let { json.decodeFromString(MemoryItemSnapshotDto.serializer(), it) }
            ?: throw AbortTransactionException(MemoryCommitResult.Rejected("缺少 after_json，无法撤销操作 #${op.id}"))
        val before = op.beforeJson?.let { json.decodeFromString(MemoryItemSnapshotDto.serializer(), it) }

        // 当前行版本必须等于 after.version，否则视为已被后续变更修改，拒绝撤销。
        val current = memoryDao.getItemById(after.id)
            ?: throw AbortTransactionException(MemoryCommitResult.Conflict("记忆条目 #${after.id} 已被移除"))
        // An item changed by any later write is at a higher version, so this undo refuses rather
        // than overwriting the newer change.
        if (current.version != after.version) {
            throw AbortTransactionException(
                MemoryCommitResult.Conflict(
                    "无法撤销 #${op.id}：记忆 #${after.id} 已被后续变更修改"
                )
            )
        }

        // The restore writes the snapshot's field values but passes no version. The row is
        // therefore not set back to before.version.
        val rows = if (before != null) {
            memoryDao.updateItemWithVersionCheck(
                id = before.id,
                expectedVersion = after.version,
                content = before.content,
                kind = before.kind,
                level = before.level,
                confidence = before.confidence,
                status = before.status,
                supersededBy = before.supersededBy,
                pinned = before.pinned,
                validUntil = before.validUntil,
                sourceRef = before.sourceRef,
                updatedAt = now
            )
        } else {
            // create 操作的撤销：软删（status 置为 deleted）。
            memoryDao.updateItemWithVersionCheck(
                id = current.id,
                expectedVersion = after.version,
                content = current.content,
                kind = current.kind,
                level = current.level,
                confidence = current.confidence,
                status = "deleted",
                supersededBy = current.supersededBy,
                pinned = current.pinned,
                validUntil = current.validUntil,
                sourceRef = current.sourceRef,
                updatedAt = now
            )
        }
        // Any count other than one row aborts the whole undo transaction.
        if (rows != 1) {
            throw AbortTransactionException(MemoryCommitResult.Conflict("撤销恢复 memory_items#${after.id} 版本冲突"))
        }
    }

    private suspend fun undoClientFactOp(op: MemoryOpEntity, now: Long) {
        val after = op.afterJson?.let { json.decodeFromString(ClientFactSnapshotDto.serializer(), it) }
            ?: throw AbortTransactionException(MemoryCommitResult.Rejected("缺少硬事实 after_json，无法撤销 #${op.id}"))
        val before = op.beforeJson?.let { json.decodeFromString(ClientFactSnapshotDto.serializer(), it) }

        // The fact is looked up by client and key from the after snapshot, since facts have no
        // numeric id.
        val current = clientFactDao.get(after.clientId, after.factKey)
        // If the created fact is already gone, there is nothing to delete, and undoSingleOp still
        // marks the op as undone.
        if (before == null) {
            // upsert 并无前置值：撤销 = 物理删除。
            if (current == null) return
            if (current.version != after.version) {
                throw AbortTransactionException(
                    MemoryCommitResult.Conflict(
                        "无法撤销 #${op.id}：硬事实 ${after.factKey} 已被后续修改"
                    )
                )
            }
            // Facts are removed physically, unlike memory items, which are only marked deleted.
            clientFactDao.delete(after.clientId, after.factKey)
            return
        }

        // Restoring an overwrite requires the fact to still exist at exactly the after version.
        if (current == null || current.version != after.version) {
            throw AbortTransactionException(
                MemoryCommitResult.Conflict(
                    "无法撤销 #${op.id}：硬事实 ${after.factKey} 已被后续修改"
                )
            )
        }
        val rows = clientFactDao.updateWithVersionCheck(
            clientId = before.clientId,
            factKey = before.factKey,
            expectedVersion = after.version,
            valueText = before.valueText,
            valueDecimal = before.valueDecimal,
            unit = before.unit,
            confidence = before.confidence,
            sourceRef = before.sourceRef,
            updatedAt = now
        )
        if (rows != 1) {
            throw AbortTransactionException(MemoryCommitResult.Conflict("撤销恢复 client_facts:${before.factKey} 版本冲突"))
        }
    }

    /**
     * The conflict undo performs no version check and only resets the status.
     */
    private suspend fun undoFactConflictOp(op: MemoryOpEntity) {
        val after = op.afterJson?.let { json.decodeFromString(FactConflictSnapshotDto.serializer(), it) }
            ?: throw AbortTransactionException(MemoryCommitResult.Rejected("缺少冲突 after_json，无法撤销 #${op.id}"))
        val before = op.beforeJson?.let { json.decodeFromString(FactConflictSnapshotDto.serializer(), it) }
        // 撤销 = 复位状态；before 为空时退化为 rejected。
        val restored = before?.status ?: "rejected"
        factConflictDao.updateStatus(after.id, restored)
    }

    // --------------- 不变量校验 -----------------

    private fun checkConversationOwner(actor: String, owner: ConversationMemoryOwner?, item: MemoryItemEntity) {
        // Only the main_agent actor is bound to its conversation owner. Other actors skip this
        // check.
        if (actor == "main_agent") {
            // A null owner, or any mismatch in scope or clientId, rejects the write.
            val ok = owner != null && item.scope == owner.scope && item.clientId == owner.clientId
            if (!ok) {
                throw AbortTransactionException(
                    MemoryCommitResult.Rejected("当前窗口不能修改此记忆")
                )
            }
        }
    }

    /**
     * Only the global and client scopes are accepted, and each has its own fixed set of kinds.
     */
    private fun validateScopeAndKind(scope: String, clientId: Long?, kind: String) {
        when (scope) {
            "global" -> {
                if (clientId != null) {
                    throw AbortTransactionException(
                        MemoryCommitResult.Rejected("全局记忆禁止绑定 clientId")
                    )
                }
                if (kind !in GLOBAL_KINDS) {
                    throw AbortTransactionException(
                        MemoryCommitResult.Rejected(
                            "全局记忆不支持 kind='$kind'，仅允许 owner_style（用户偏好）、company_rule（业务规则）、domain_experience（行业经验）"
                        )
                    )
                }
            }
            "client" -> {
                // A clientId of zero or below is rejected, matching handleUpsertFact, which treats
                // such ids as the global window.
                if (clientId == null || clientId <= 0) {
                    throw AbortTransactionException(
                        MemoryCommitResult.Rejected("客户记忆必须指定合法 clientId")
                    )
                }
                if (kind !in CLIENT_KINDS) {
                    throw AbortTransactionException(
                        MemoryCommitResult.Rejected(
                            "客户记忆不支持 kind='$kind'，仅允许 client_profile（客户画像）、commitment（待办承诺）、progress（施工进度）"
                        )
                    )
                }
            }
            else -> throw AbortTransactionException(
                MemoryCommitResult.Rejected("未知记忆作用域 '$scope'")
            )
        }
    }

    /**
     * 全局域中，kind 属 owner_style（用户偏好）/ company_rule（业务规则）时，
     * 拒绝 confidence = kb_derived 或 actor = inbox 的写入路径。
     * 客户域不受此限制。
     */
    private fun validateGlobalCredibility(scope: String, kind: String, confidence: String?, actor: String) {
        // Client-scope items and global domain_experience items skip this rule.
        if (scope != "global") return
        if (kind != "owner_style" && kind != "company_rule") return
        // A null confidence from a non-inbox actor passes.
        val isLowSource = confidence == "kb_derived" || actor == "inbox"
        if (isLowSource) {
            throw AbortTransactionException(
                MemoryCommitResult.Rejected(
                    "来源隔离策略：kb_derived 禁止创建或修改 global 下的 $kind"
                )
            )
        }
    }

    private fun scanContentOrAbort(content: String) {
        // Any Blocked result aborts the batch, and all of its reasons are joined into the
        // rejection message.
        when (val scan = safetyScanner.scanForWrite(content)) {
            SafetyScanResult.Safe -> return
            is SafetyScanResult.Blocked ->
                throw AbortTransactionException(
                    MemoryCommitResult.Rejected("安全扫描拦截：${scan.reasons.joinToString("; ")}")
                )
        }
    }

    private fun isAuthoritativeConfidence(confidence: String?): Boolean = confidence == "user_explicit" || confidence == "user_confirmed"

    /**
     * For example, client 42 and key area give "42:area". Undo reads client and key from the
     * snapshot, not from this string.
     */
    private fun factTargetId(clientId: Long, factKey: String): String = "$clientId:$factKey"

    /**
     * Every op row goes through memoryDao, whatever table it targets, with undoneAt null until an
     * undo marks it.
     */
    private suspend fun recordOp(
        batchId: String,
        actor: String,
        action: String,
        targetTable: String,
        targetId: String,
        beforeJson: String?,
        afterJson: String?,
        reason: String,
        now: Long
    ): Long = memoryDao.insertOp(
        MemoryOpEntity(
            batchId = batchId,
            actor = actor,
            action = action,
            targetTable = targetTable,
            targetId = targetId,
            beforeJson = beforeJson,
            afterJson = afterJson,
            reason = reason,
            undoneAt = null,
            createdAt = now
        )
    )

    /**
     * Commas are stripped first, and only the first number is returned. For example, "1,250.5 sqm"
     * gives "1250.5", and text with no digits gives null.
     */
    private fun extractDecimalCandidate(raw: String): String? {
        val m = DECIMAL_REGEX.find(raw.replace(",", ""))
        return m?.value
    }

    /**
     * No stack trace and no suppression are recorded, because this exception only carries a result
     * out of the transaction block.
     */
    private class AbortTransactionException(val failure: MemoryCommitResult) : RuntimeException(null, null, false, false)

    companion object {
        /**
         * Kinds allowed for global scope. validateScopeAndKind rejects any other kind there.
         */
        private val GLOBAL_KINDS = setOf(
            "owner_style",
            "company_rule",
            "domain_experience"
        )
        /**
         * Kinds allowed for client scope. validateScopeAndKind rejects any other kind there.
         */
        private val CLIENT_KINDS = setOf(
            "client_profile",
            "commitment",
            "progress"
        )

        /** 审计 action 常量。 */
        const val ACTION_CREATE_MEMORY = "create_memory"
        /**
         * Action names are written into op rows. Undo dispatches on the target table and never
         * reads them.
         */
        const val ACTION_UPDATE_MEMORY = "update_memory"
        const val ACTION_SUPERSEDE_MEMORY = "supersede_memory"
        const val ACTION_UPSERT_FACT = "upsert_fact"
        const val ACTION_CREATE_FACT_CONFLICT = "create_fact_conflict"
        const val ACTION_RESOLVE_FACT_CONFLICT = "resolve_fact_conflict"

        /** 审计 target_table 常量。 */
        const val TABLE_MEMORY_ITEMS = "memory_items"
        /**
         * Target table names are stored in each op row and matched in undoSingleOp. Renaming one
         * leaves older ops unable to be undone, because they fall into the rejecting branch.
         */
        const val TABLE_CLIENT_FACTS = "client_facts"
        const val TABLE_FACT_CONFLICTS = "fact_conflicts"

        /**
         * The pattern matches an optional minus, digits, and an optional fraction. For example,
         * "1." matches only "1".
         */
        private val DECIMAL_REGEX = Regex("""-?\d+(?:\.\d+)?""")

        /** 默认 Json 实例：忽略未知字段，编码默认值。 */
        private val defaultJson: Json = Json {
            // Undo decodes snapshots that were written earlier, so snapshot JSON with fields the
            // current DTOs lack still decodes.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
