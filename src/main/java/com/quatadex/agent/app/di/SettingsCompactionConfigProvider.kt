/*
 * Adapts the current settings into a CompactionConfig, copying the soft and hard token thresholds
 * straight through.
 */
package com.quatadex.agent.app.di

import com.quatadex.agent.compaction.CompactionConfig
import com.quatadex.agent.compaction.CompactionConfigProvider
import com.quatadex.agent.core.settings.SettingsRepository
import org.koin.core.scope.Scope

/**
 * Reads the compaction thresholds from the current settings on each call.
 */
internal class SettingsCompactionConfigProvider(
    private val scope: Scope,
) : CompactionConfigProvider {
    override suspend fun getConfig(): CompactionConfig {
        // Resolved per call; if no SettingsRepository is defined, Koin throws here rather than
        // when the module loads.
        val settingsRepository = scope.get<SettingsRepository>()
        val settings = settingsRepository.getCurrentSettings()
        return CompactionConfig(
            softThresholdTokens = settings.softThresholdTokens,
            hardThresholdTokens = settings.hardThresholdTokens,
            summaryModelId = "",
        )
    }
}
