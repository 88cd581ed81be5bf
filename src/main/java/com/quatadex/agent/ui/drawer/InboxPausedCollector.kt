package com.quatadex.agent.ui.drawer

import com.quatadex.agent.core.settings.AppSettings

import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted [AppSettings] to its inbox-paused flag. */
class InboxPausedCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException if upstream emits anything other than AppSettings.
        collector.emit((value as AppSettings).inboxProcessingPaused)
    }
}
