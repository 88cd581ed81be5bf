/*
 * Runs one fixed search through the given provider; any returned item marks the capability
 * SUPPORTED, and none marks it UNSUPPORTED.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.llm.search.WebSearchProvider

internal suspend fun RelaySelfCheckService.probeWebSearch(provider: WebSearchProvider): RelaySelfCheckService.ProbeOutcome {
    val result = provider.search("家装乳胶漆施工温度要求", 2)
    // The message reports the provider label and the item count.
    return RelaySelfCheckService.ProbeOutcome(
        if (result.items.isNotEmpty()) CapabilityCheckStatus.SUPPORTED else CapabilityCheckStatus.UNSUPPORTED,
        "${result.providerLabel} 返回 ${result.items.size} 条结果",
    )
}
