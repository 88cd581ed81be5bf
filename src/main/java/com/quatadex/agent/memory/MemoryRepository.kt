/*
 * Reads memory items and change logs from the DAO, and sends every change (undoing one op, undoing
 * a batch, editing an item) to MemoryWriter as a command instead of writing the DAO.
 * observeByScope streams raw rows with no filtering. listActive reads a scope once and keeps only
 * items that are unexpired and that the scanner judges safe. updateItem passes on expectedVersion
 * and the optional content, pinned and status values, with actor "user".
 */
package com.quatadex.agent.memory

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.entity.MemoryItemEntity
import com.quatadex.agent.data.db.entity.MemoryOpEntity
import kotlinx.coroutines.flow.Flow

/**
 * 记忆仓储：
 * - 聚合读：带安全过滤的列表；
 * - 生命周期动作（撤销、编辑）：转发给 [MemoryWriter]，不做任何直写。
 *
 * 安全过滤：
 * - 读取时用 [SafetyScanner.scanForLoad] 拦截命中高风险模式的条目；
 * - 排除过期（`validUntil <= now`）条目，`Clock` 可注入。
 */
class MemoryRepository(
    private val memoryDao: MemoryDao,
    private val memoryWriter: MemoryWriter,
    private val safetyScanner: SafetyScanner,
    private val clock: Clock = SystemWallClock,
) {
    /** 实时观察某分区下的激活记忆（不做过滤——过滤由 [listActive] 提供）。 */
    fun observeByScope(scope: String, clientId: Long?): Flow<List<MemoryItemEntity>> =
        memoryDao.observeByScope(scope, clientId)

    /**
     * 读取分区下可注入的激活记忆：
     * - 过滤掉 `validUntil <= now` 的过期条目；
     * - 过滤掉安全扫描未判定为 [SafetyScanResult.Safe] 的条目；
     * - [includeExpired] = true 时跳过过期过滤。
     */
    suspend fun listActive(
        scope: String,
        clientId: Long?,
        includeExpired: Boolean = false,
        nowMillis: Long = clock.nowMillis(),
    ): List<MemoryItemEntity> =
        memoryDao.listActiveByScope(scope, clientId)
            .filter { item ->
                val notExpired = includeExpired ||
                    item.validUntil == null ||
                    item.validUntil > nowMillis
                // Every item is scanned, expired or not, because this value is computed before the
                // two checks are combined; only a Safe result passes, so any Blocked result drops
                // the item.
                val safeForLoad = safetyScanner.scanForLoad(item.content) is SafetyScanResult.Safe
                // With nowMillis = 1000, an item with validUntil 1000 is dropped, one with 1001 or
                // null is kept, and includeExpired = true keeps all three if they are safe.
                notExpired && safeForLoad
            }

    /** 记忆变更时间线。 */
    fun observeRecentOps(limit: Int = 200): Flow<List<MemoryOpEntity>> =
        memoryDao.observeRecentOps(limit)

    /** 查询某时间区间内的记忆变更流水。 */
    suspend fun listOpsBetween(startMillis: Long, endMillis: Long): List<MemoryOpEntity> =
        memoryDao.listOpsBetween(startMillis, endMillis)

    /** 撤销单条变更。 */
    suspend fun undoOp(opId: Long): CommitResult = memoryWriter.submit(
        UndoOpCommand(opId = opId),
    )

    /** 撤销一整批写入。 */
    suspend fun undoBatch(batchId: String): CommitResult = memoryWriter.submit(
        UndoBatchCommand(batchId = batchId),
    )

    /**
     * 编辑单条 memory_item：经 MemoryWriter 提交，不直接写 DAO。
     * 这里只透传内容、置顶、状态这几项。
     */
    suspend fun updateItem(
        itemId: Long,
        expectedVersion: Long,
        content: String? = null,
        pinned: Boolean? = null,
        status: String? = null,
        reason: String = "管理员修改记忆",
    ): CommitResult = memoryWriter.submit(
        UpdateMemoryItemCommand(
            actor = "user",
            itemId = itemId,
            expectedVersion = expectedVersion,
            content = content,
            pinned = pinned,
            status = status,
            reason = reason,
        ),
    )
}
