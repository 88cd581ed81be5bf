/*
 * Exposes the settings screen state as a Flow that joins an array of source flows through the
 * internal combineInternal of kotlinx.coroutines, which the Suppress annotation makes callable.
 * Each state is built by combineSettingsState on the model.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.quatadex.agent.ui.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

internal class SpecialCombineFlow(
    private val flowArray: Array<Flow<*>>,
    private val model: SettingsViewModel,
) : Flow<SettingsUiState> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<SettingsUiState>) {
        collector.combineInternal(
            flowArray as Array<Flow<Any?>>,
            SpecialCombineArrayFactory(flowArray),
        ) { values -> model.combineSettingsState(this, values) }
    }
}
