/*
 * Declares a source that runs a relay self-check and exposes the latest report as a StateFlow,
 * with optional single-capability probes whose defaults report FAILED.
 */
package com.quatadex.agent.llm

import kotlinx.coroutines.flow.StateFlow

public interface RelayCapabilityStateSource {
    /**
     * Nullable, so collectors must handle the state before any report exists.
     */
    public val latestReport: StateFlow<RelaySelfCheckReport?>

    public suspend fun runSelfCheck(): RelaySelfCheckReport

    /**
     * 单项能力探测：验证「图像生成」能力是否可用。
     * 默认实现返回 [CapabilityCheckStatus.FAILED]，具体实现可按各自端点覆盖。
     */
    public suspend fun probeImageGen(): CapabilityProbeItem = CapabilityProbeItem(
        capability = RelayCapability.VISION,
        status = CapabilityCheckStatus.FAILED,
        durationMs = 0L,
        detail = "未实现生图单测",
    )

    /**
     * 单项能力探测：验证「联网搜索」能力是否可用。
     * 同 [probeImageGen]：默认返回 FAILED，具体实现可按各自端点覆盖。
     */
    public suspend fun probeWebSearch(): CapabilityProbeItem = CapabilityProbeItem(
        capability = RelayCapability.STREAMING,
        status = CapabilityCheckStatus.FAILED,
        durationMs = 0L,
        detail = "未实现联网搜索单测",
    )
}
