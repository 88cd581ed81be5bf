/*
 * Writes a sent quote's total into the client's quoted_total fact, then inserts one memory_op
 * audit row. It reads the current fact first. With none, it inserts a version 1 row. Otherwise it
 * updates, guarded by the version it just read, and throws AppError.Transient on conflict. The
 * fact write and the audit insert are separate DAO calls, and no transaction is opened here.
 */
package com.quatadex.agent.quote

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.MemoryOpEntity

/** 以版本校验把已发送报价总额写入客户事实，并记录一条 memory_op 审计。 */
class RoomQuotedTotalFactUpdater(
    private val clientFactDao: ClientFactDao,
    private val memoryDao: MemoryDao,
) : QuotedTotalFactUpdater {

    @Throws(AppError.Transient::class)
    override suspend fun recordQuotedTotal(
        clientId: Long,
        quoteId: Long,
        totalDecimal: String,
        nowMillis: Long,
    ) {
        // For example, totalDecimal "1200.50" gives valueText "¥1200.50", and quote 7 gives
        // sourceRef "quote:7".
        val valueText = "¥$totalDecimal"
        val sourceRef = "quote:$quoteId"
        // The fact read here supplies both the expected version for the update and the audit's
        // before snapshot.
        val previous = clientFactDao.get(clientId, "quoted_total")
        if (previous == null) {
            clientFactDao.upsert(
                ClientFactEntity(
                    clientId = clientId,
                    factKey = "quoted_total",
                    valueText = valueText,
                    valueDecimal = totalDecimal,
                    unit = "元",
                    confidence = "user_confirmed",
                    sourceRef = sourceRef,
                    version = 1L,
                    updatedAt = nowMillis,
                )
            )
        } else {
            val updated = clientFactDao.updateWithVersionCheck(
                clientId = clientId,
                factKey = "quoted_total",
                expectedVersion = previous.version,
                valueText = valueText,
                valueDecimal = totalDecimal,
                unit = "元",
                confidence = "user_confirmed",
                sourceRef = sourceRef,
                updatedAt = nowMillis,
            )
            // 版本不匹配时没有行被更新
            if (updated == 0) {
                // Thrown before the audit insert, so a conflict leaves no memory_op row from this
                // call.
                throw AppError.Transient("客户报价事实更新发生并发冲突，请重试")
            }
        }
        // batchId joins quoteId and nowMillis, so quote 7 at 1000 gives "quote-sent-7-1000".
        // beforeJson stays null when no prior fact existed.
        memoryDao.insertOp(
            MemoryOpEntity(
                batchId = "quote-sent-$quoteId-$nowMillis",
                actor = "user",
                action = "confirm_quoted_total",
                targetTable = "client_facts",
                targetId = "$clientId:quoted_total",
                beforeJson = previous?.let {
                    """{"valueDecimal":"${it.valueDecimal.orEmpty()}","confidence":"${it.confidence}","version":${it.version}}"""
                },
                afterJson = """{"valueDecimal":"$totalDecimal","confidence":"user_confirmed","sourceRef":"$sourceRef"}""",
                reason = "用户确认报价单 #$quoteId 已发给客户",
                createdAt = nowMillis,
            )
        )
    }

    companion object {
        /**
         * This is the same key string that recordQuotedTotal reads and writes.
         */
        const val FACT_KEY_QUOTED_TOTAL = "quoted_total"
    }
}
