/*
 * The callback runs on every open but does work only while the db_meta marker row is absent. The
 * FTS delete, the message update and the marker insert share one transaction, so a failure rolls
 * back all three and the next open tries again.
 */
package com.quatadex.agent.data.db

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * 一次性清洗：role=assistant/status=error 且以已知错误描述开头的历史消息，
 * 把第一个 '：' 之后持久化的上游错误体截掉，并从 messages_fts 中移除对应行。
 * db_meta 中的 marker 行防止重复执行。
 */
object LegacyRelayErrorCleanup : RoomDatabase.Callback() {

    private val prefixes = listOf(
        "API Key 无效或无访问权限（HTTP ",
        "中转站余额或配额不足（HTTP ",
        "请求频率超限（HTTP ",
        "请求超时（HTTP ",
        "中转站服务暂时异常（HTTP ",
        "请求参数、格式或模型不受支持（HTTP ",
        "请求被拒绝（HTTP ",
        "中转站返回异常状态（HTTP ",
        "模型返回错误（HTTP ",
        "中转站余额或配额不足：",
        "API Key 无效或认证失败：",
        "服务繁忙或触发限流：",
    )

    private const val MARKER = "redacted_relay_errors_v1"

    override fun onOpen(db: SupportSQLiteDatabase) {
        db.query("SELECT 1 FROM db_meta WHERE `key` = ?", arrayOf(MARKER))
            .use { if (it.moveToFirst()) return }

        db.beginTransaction()
        try {
            // Each prefix becomes a LIKE pattern ending in %. The predicate has one placeholder
            // per prefix in the same order, and the same array is bound to both statements.
            val parameters = prefixes.map { "$it%" }.toTypedArray()
            val predicate =
                "role='assistant' AND status='error' AND instr(content, '：') > 0 AND (" +
                    prefixes.joinToString(" OR ") { "content LIKE ?" } +
                    ")"
            // FTS rows must be removed before the UPDATE. For example, "请求超时（HTTP 504）：body"
            // becomes "请求超时（HTTP 504）", so instr(content, '：') is then 0 and the predicate would
            // no longer find these rows.
            db.execSQL(
                "DELETE FROM messages_fts WHERE rowid IN (SELECT id FROM messages WHERE $predicate)",
                parameters,
            )
            db.execSQL(
                "UPDATE messages SET content = substr(content, 1, instr(content, '：') - 1) WHERE $predicate",
                parameters,
            )
            db.execSQL(
                "INSERT OR REPLACE INTO db_meta (`key`,value) VALUES (?, '1')",
                arrayOf(MARKER),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
