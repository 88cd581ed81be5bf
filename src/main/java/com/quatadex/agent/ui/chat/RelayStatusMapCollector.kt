/*
 * Turns each AppSettings value into one RelayStatusBundle and passes it downstream, as the
 * per-value step that RelayStatusMapFlow wraps around its upstream. When debug tools are available
 * and the demo model is on, it sends a fixed bundle. Otherwise it reads stored keys through the
 * view model's settingsRepository, counts the relay as configured through either channel routes or
 * the legacy base URL, model and key, and picks an activation mode from the metadata. A
 * SecretDecryptionException from a key read makes that check false, and its message goes into the
 * bundle.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.core.activation.ActivationMode
import com.quatadex.agent.core.activation.OfflineQuotaStatusProvider
import com.quatadex.agent.core.activation.QuotaSnapshot
import com.quatadex.agent.core.security.SecretDecryptionException
import com.quatadex.agent.core.settings.AppSettings
import kotlinx.coroutines.flow.FlowCollector

class RelayStatusMapCollector(
    private val downstream: FlowCollector<ChatViewModel.RelayStatusBundle>,
    private val viewModel: ChatViewModel,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        val demoActive = viewModel.isDebugToolsAvailable && value.useDemoModel
        val meta = value.activationMetadata
        // The demo bundle is the only one whose second flag is true, and its plan label is a fixed
        // string.
        val bundle = if (demoActive) {
            ChatViewModel.RelayStatusBundle(
                true,
                true,
                null,
                QuotaSnapshot(
                    mode = ActivationMode.CUSTOM_API,
                    planLabel = "\u6f14\u793a\u6a21\u5f0f",
                ),
            )
        } else {
            // This holds the first decryption message only, because the route check below writes
            // it only while it is still null.
            var secretError: String? = null
            // A decryption failure counts as no key, so the exception does not escape emit and end
            // the collection.
            val keyPresent = try {
                !viewModel.settingsRepository.getLlmApiKey().isNullOrBlank()
            } catch (e: SecretDecryptionException) {
                secretError = e.message
                false
            }
            val channelRouteConfigured = try {
                // Both checks run so a decryption failure in the routes is still reported.
                val hasHost = value.relayRouting.hosts.any(String::isNotBlank)
                // A route qualifies only if it is enabled, has a model id and has a non-blank
                // channel key; any() stops at the first route that qualifies.
                val hasRoute = value.relayRouting.activeProfile().routes.any { route ->
                    route.enabled &&
                        route.modelId.isNotBlank() &&
                        !viewModel.settingsRepository.getChannelApiKey(route.channelId).isNullOrBlank()
                }
                hasHost && hasRoute
            } catch (e: SecretDecryptionException) {
                if (secretError == null) {
                    secretError = e.message
                }
                false
            }
            // If the key read failed, keyPresent is false, so this path cannot count as
            // configured.
            val legacyConfigured = value.relayBaseUrl.isNotBlank() && value.mainModelId.isNotBlank() && keyPresent
            val relayConfigured = channelRouteConfigured || legacyConfigured
            // Even with no usable route or legacy setup, a key stored for any channel id is enough
            // to give a timed or custom mode below.
            val hasConfiguredRelayKey = relayConfigured ||
                OfflineQuotaStatusProvider.hasAnyConfiguredRelayKey(
                    viewModel.settingsRepository,
                    value.relayRouting.channels.map { channel -> channel.id },
                )
            // For example, OFFLINE_CODE metadata with no key gives UNCONFIGURED, and UNCONFIGURED
            // metadata with a key gives CUSTOM_API.
            val timedMode = when {
                meta.mode == ActivationMode.OFFLINE_CODE && hasConfiguredRelayKey -> ActivationMode.OFFLINE_CODE
                meta.mode == ActivationMode.ONLINE_ACCOUNT && hasConfiguredRelayKey -> ActivationMode.ONLINE_ACCOUNT
                hasConfiguredRelayKey -> ActivationMode.CUSTOM_API
                else -> ActivationMode.UNCONFIGURED
            }
            // A blank metadata plan label falls back to the chosen mode's displayName.
            val snap = QuotaSnapshot(
                mode = timedMode,
                planLabel = meta.planLabel.ifBlank { timedMode.displayName },
                quotaHint = meta.quotaHint,
                activatedAtMillis = meta.activatedAtMillis,
                expiresAtMillis = meta.expiresAtMillis,
                rechargeUrl = meta.dashboardUrl
            )
            ChatViewModel.RelayStatusBundle(relayConfigured, false, secretError, snap)
        }
        this.downstream.emit(bundle)
    }
}
