package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.data.db.entity.InboxItemEntity

/**
 * 微信 iLink 一条原始入站消息的元数据视图。
 */
data class ILinkInboundMessage(
    /** 入站消息在平台侧的主键。 */
    val externalId: String,
    /** 发送方 ID。 */
    val fromUserId: String,
    val sourceTimeMillis: Long,
    /** 平台回传令牌，可为空。 */
    val contextToken: String?,
    /** 消息类型。 */
    val msgType: String,
    val isMergedForward: Boolean,
    /** 原始文本内容，可为空。 */
    val rawText: String?,
    /** 媒体入站时的元数据。 */
    val mediaMeta: ILinkMediaMeta? = null,
    /** 序列化的 mediaMeta，写入 [InboxItemEntity.mediaMetaJson] 持久化。 */
    val mediaMetaJson: String? = null,
    /** 媒体状态。 */
    val mediaStatus: String,
    /** 脱敏处理后的原始事件 JSON（不写入 [InboxItemEntity]）。 */
    val redactedRawJson: String,
    /** 父消息的 externalId，默认为空。 */
    val parentExternalId: String? = null,
    /** 多条目消息拆分前的 externalId；单条目消息为空。 */
    val baseExternalId: String? = null,
) {
    /** 转为待处理的 [InboxItemEntity]。 */
    fun toInboxItemEntity(sessionId: String, createdAtMillis: Long) =
        com.quatadex.agent.data.db.entity.InboxItemEntity(
            source = "wechat_ilink",
            externalId = externalId,
            sessionId = sessionId,
            msgType = msgType,
            rawText = rawText,
            mediaMetaJson = mediaMetaJson,
            mediaStatus = mediaStatus,
            extractStatus = "pending",
            attribution = "unknown",
            sourceTime = sourceTimeMillis,
            createdAt = createdAtMillis,
        )
}
