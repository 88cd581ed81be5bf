/*
 * Passes only inboxProcessingPaused from each settings value downstream, so InboxPausedFlow's
 * collectors receive plain Booleans.
 */
package com.quatadex.agent.ui.admin

import com.quatadex.agent.core.settings.AppSettings

import kotlinx.coroutines.flow.FlowCollector

internal class InboxPausedMapper(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        downstream.emit(value.inboxProcessingPaused)
    }
}
