/*
 * Builds the suspend blocks that ILinkPollRunner runs inside a coroutine scope: one long-polls
 * iLinkApi with the snapshot's buffer and base URL, and one waits until the repository's
 * generation moves past a lease's. It also has small fixed-result and wake-signal helpers.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref

private val returnsFalse: suspend (String) -> Boolean = { false }

private val returnsNull: suspend (Long) -> ILinkGetUpdatesResponse? = { null }

private val wakeableDelayRef: suspend (Long, kotlinx.coroutines.flow.Flow<Unit>) -> Unit =
    ILinkPollRunner.Companion::defaultWakeableDelay

/**
 * The returned block suspends until wakeSignals emits once, then returns, discarding the value.
 */
private fun wakeOnFirstSignal(wakeSignals: kotlinx.coroutines.flow.Flow<Unit>):
    suspend CoroutineScope.() -> Unit = { wakeSignals.first() }

internal fun withLeaseGeneration(response: ILinkGetUpdatesResponse, lease: ILinkPollLease): ILinkGetUpdatesResponse =
    response.copy(bindingGeneration = lease.generation)

internal fun ILinkPollRunner.pollUpdates(
    botToken: String,
    snapshot: ILinkStateSnapshot,
    nextTimeoutMs: Ref.LongRef,
): suspend CoroutineScope.() -> ILinkGetUpdatesResponse = {
    iLinkApi.getUpdates(botToken, snapshot.getUpdatesBuf, nextTimeoutMs.element, snapshot.apiBaseUrl)
}

internal fun ILinkPollRunner.awaitGenerationChange(lease: ILinkPollLease): suspend CoroutineScope.() -> Long =
    {
        stateRepository.generation.first { candidate -> candidate != lease.generation }
    }
