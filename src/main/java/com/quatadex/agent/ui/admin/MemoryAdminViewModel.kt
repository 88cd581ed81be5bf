package com.quatadex.agent.ui.admin

import com.quatadex.agent.data.db.entity.MemoryOpEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun groupOpsByDay(ops: List<MemoryOpEntity>): List<MemoryOpDayGroup> {
    // Empty input gives empty output before any formatter is built.
    if (ops.isEmpty()) return emptyList()
    // Shanghai timezone for the day and time labels
    val zone = TimeZone.getTimeZone("Asia/Shanghai")
    // SimpleDateFormat is not thread-safe, so fresh instances are made on every call instead of
    // being shared.
    val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply { timeZone = zone }
    val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.CHINA).apply { timeZone = zone }
    // Counts the ops that are not undone in each batch across the whole input. A batch whose ops
    // are all undone is missing from the map and reports 0.
    val activeBatchCount = ops
        .filter { it.undoneAt == null }
        .groupingBy { it.batchId }
        .eachCount()

    // groupBy keeps encounter order, so the day groups and the ops inside each one follow
    // descending id.
    return ops
        .sortedByDescending { it.id }
        .groupBy { op ->
            dayFmt.format(Date(op.createdAt))
        }
        .map { (day, group) ->
            MemoryOpDayGroup(
                day = day,
                ops = group.map { op ->
                    MemoryOpUiItem(
                        id = op.id,
                        batchId = op.batchId,
                        actor = op.actor,
                        action = op.action,
                        targetTable = op.targetTable,
                        targetId = op.targetId,
                        summary = summarizeOpChange(op),
                        reason = op.reason,
                        time = timeFmt.format(Date(op.createdAt)),
                        createdAt = op.createdAt,
                        undoneAt = op.undoneAt,
                        batchRemainingActiveCount = activeBatchCount[op.batchId] ?: 0
                    )
                }
            )
        }
}

private fun summarizeOpChange(op: MemoryOpEntity): String {
    // Truncates to 60 characters first, then flattens newlines, so each side stays at most 60
    // characters.
    val before = op.beforeJson?.take(60)?.replace("\n", " ")
    val after = op.afterJson?.take(60)?.replace("\n", " ")
    return when {
        before != null && after != null -> "${op.action} ${op.targetTable}#${op.targetId}：$before -> $after"
        after != null -> "${op.action} ${op.targetTable}#${op.targetId}：$after"
        before != null -> "${op.action} ${op.targetTable}#${op.targetId}（原：$before）"
        else -> "${op.action} ${op.targetTable}#${op.targetId}"
    }
}
