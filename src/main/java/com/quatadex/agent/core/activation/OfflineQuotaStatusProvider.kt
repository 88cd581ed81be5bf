package com.quatadex.agent.core.activation

import com.quatadex.agent.core.security.SecretDecryptionException
import com.quatadex.agent.core.settings.SettingsRepository

/**
 * Quota state from the stored [ActivationMetadata]: a timed mode counts only while a relay key
 * exists; any other mode with a key is CUSTOM_API.
 */
class OfflineQuotaStatusProvider(
    private val settingsRepository: SettingsRepository,
) : QuotaStatusProvider {
    override suspend fun getQuotaSnapshot(): QuotaSnapshot {
        val settings = settingsRepository.getCurrentSettings()
        val meta = settings.activationMetadata
        val hasKey = hasAnyConfiguredRelayKey(settingsRepository, settings.relayRouting.channels.map { it.id })
        val mode = when {
            !hasKey -> ActivationMode.UNCONFIGURED
            meta.mode == ActivationMode.OFFLINE_CODE || meta.mode == ActivationMode.ONLINE_ACCOUNT -> meta.mode
            else -> ActivationMode.CUSTOM_API
        }
        if (mode == ActivationMode.UNCONFIGURED) return QuotaSnapshot()
        return QuotaSnapshot(
            mode = mode,
            planLabel = meta.planLabel.ifBlank { mode.displayName },
            quotaHint = meta.quotaHint,
            activatedAtMillis = meta.activatedAtMillis,
            expiresAtMillis = meta.expiresAtMillis,
            rechargeUrl = meta.dashboardUrl,
        )
    }

    companion object {
        /** True when the global relay key or any of [relayChannelIds] has a readable key. */
        fun hasAnyConfiguredRelayKey(
            settingsRepository: SettingsRepository,
            relayChannelIds: Collection<String>,
        ): Boolean = try {
            !settingsRepository.getLlmApiKey().isNullOrBlank() ||
                settingsRepository.getAllChannelApiKeys(relayChannelIds).isNotEmpty()
        } catch (_: SecretDecryptionException) {
            false
        }
    }
}
