package com.quatadex.agent.inbox.stage2

import kotlinx.coroutines.flow.StateFlow

/**
 * What Stage 2 offers its callers: the batch gate state and dismissing its prompt.
 */
interface Stage2Facade {
    val batchGateState: StateFlow<Stage2BatchGateState>

    fun dismissBatchGatePrompt()
}
