/*
 * A cold flow: each collect subscribes to the settings source anew and emits the paused flag for
 * every settings value, repeats included.
 */
package com.quatadex.agent.ui.admin

import com.quatadex.agent.core.settings.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class InboxPausedFlow(
    private val source: Flow<AppSettings>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(InboxPausedMapper(collector))
    }
}
