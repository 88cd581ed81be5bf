/*
 * Runs the given probe block directly and returns its outcome unchanged.
 */
package com.quatadex.agent.llm

private suspend fun RelaySelfCheckService.runTimedProbeOutcome(
    block: suspend () -> RelaySelfCheckService.ProbeOutcome,
): RelaySelfCheckService.ProbeOutcome = block()
