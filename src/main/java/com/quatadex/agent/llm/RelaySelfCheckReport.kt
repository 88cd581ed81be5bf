/*
 * Holds the serializable result of a relay self-check, with one probe item per capability and
 * optional route results, plus views derived from them. The status sets and statusOf all scan
 * items, so the first item for a capability decides its status. toFamilySummary turns those
 * statuses into one short user-facing line.
 */
package com.quatadex.agent.llm

import kotlinx.serialization.Serializable

@Serializable
data class RelaySelfCheckReport(
    val schemaVersion: Int = 1,
    val checkedAtEpochMillis: Long,
    val modelId: String,
    val relayHost: String,
    val isDemoMode: Boolean = false,
    val items: List<CapabilityProbeItem>,
    val routeResults: List<RouteSelfCheckItem> = emptyList(),
) {
    /**
     * Recomputed on every access; the LinkedHashSet keeps the order in which capabilities appear
     * in items and drops duplicates.
     */
    val supportedCapabilities: Set<RelayCapability>
        get() = items.filter { it.status == CapabilityCheckStatus.SUPPORTED }
            .mapTo(LinkedHashSet()) { it.capability }

    val unsupportedCapabilities: Set<RelayCapability>
        get() = items.filter { it.status == CapabilityCheckStatus.UNSUPPORTED }
            .mapTo(LinkedHashSet()) { it.capability }

    val failedCapabilities: Set<RelayCapability>
        get() = items.filter { it.status == CapabilityCheckStatus.FAILED }
            .mapTo(LinkedHashSet()) { it.capability }

    /**
     * A missing STREAMING item also counts as unhealthy.
     */
    val isCoreChatHealthy: Boolean
        get() = statusOf(RelayCapability.STREAMING) == CapabilityCheckStatus.SUPPORTED

    /**
     * Returns null when no item covers the capability.
     */
    fun statusOf(capability: RelayCapability): CapabilityCheckStatus? =
        items.firstOrNull { it.capability == capability }?.status

    fun isUnsupported(capability: RelayCapability): Boolean =
        statusOf(capability) == CapabilityCheckStatus.UNSUPPORTED

    fun toFamilySummary(): String {
        // Without working text chat, a single explanatory message replaces the per-capability list.
        if (isCoreChatHealthy.not()) {
            return if (statusOf(RelayCapability.STREAMING) == CapabilityCheckStatus.FAILED) {
                "文字对话连接失败，请检查网络或联系管理员检查模型设置"
            } else {
                "当前模型通道暂不支持基础文字对话，请联系管理员调整模型"
            }
        }
        // Capabilities without a probe item are dropped, so items for only STREAMING and TTS give
        // two parts.
        val parts = listOf(
            RelayCapability.STREAMING,
            RelayCapability.VISION,
            RelayCapability.ASR,
            RelayCapability.TTS,
        ).mapNotNull { cap ->
            statusOf(cap)?.let { status ->
                val label = when (status) {
                    CapabilityCheckStatus.SUPPORTED   -> "正常"
                    CapabilityCheckStatus.UNSUPPORTED -> "不可用"
                    CapabilityCheckStatus.FAILED      -> "连接异常"
                }
                "${cap.familyLabel}$label"
            }
        }
        // Never empty here, because STREAMING is SUPPORTED.
        return parts.joinToString(" · ")
    }
}
