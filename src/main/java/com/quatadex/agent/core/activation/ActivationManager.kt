/*
 * Turns a pasted activation code into stored configuration. It trims the input, picks the first
 * resolver whose canHandle accepts it, and resolves it with the optional PIN. Payloads that have
 * expired are rejected. It then rewrites the per-channel API keys, resets relay routing from the
 * standard preset and records activation metadata in the settings repository. Quota lookups and
 * activation both run on the IO dispatcher. Because the first match wins, the order of the
 * resolver list decides which resolver handles an input.
 */
package com.quatadex.agent.core.activation

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.settings.RelayRoutingConfig
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.settings.WebSearchProviderType
import kotlinx.coroutines.withContext

/**
 * 激活管理器：根据 [ActivationCodeResolver] 策略拆解激活码，并把解析结果落到设置与渠道凭证上。
 */
class ActivationManager(
    private val settingsRepository: SettingsRepository,
    private val resolvers: List<ActivationCodeResolver> = listOf(OfflineActivationCodeResolver()),
    private val quotaStatusProvider: QuotaStatusProvider = OfflineQuotaStatusProvider(settingsRepository),
    private val clock: Clock = SystemWallClock,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    /** 激活成功后应用中转路由变更。 */
    private val onRelayConfigChanged: () -> Unit = {},
) {
    /**
     * 该激活码输入是否需要口令才能解析：取首个能处理该输入的解析器的结果。
     * 无可用解析器时返回 `false`。
     */
    fun requiresPin(rawInput: String): Boolean =
        resolvers.firstOrNull { it.canHandle(rawInput) }?.requiresPin(rawInput) == true

    // Only moves the provider call onto the IO dispatcher; the provider builds the snapshot
    // itself.
    suspend fun getQuotaSnapshot(): QuotaSnapshot = withContext(dispatchers.io) {
        quotaStatusProvider.getQuotaSnapshot()
    }

    /**
     * 解析激活码并落地到设置与渠道凭证。
     *
     * @param pin 解析器解密所需的口令；不需要口令时传 null 即可。
     */
    suspend fun activate(
        rawCode: String,
        pin: String? = null,
    ): ActivationResult = withContext(dispatchers.io) {
        // Trimming comes before the empty check and canHandle, so input made only of whitespace is
        // rejected and resolvers always see the trimmed code.
        val normalizedCode = rawCode.trim()
        if (normalizedCode.isEmpty()) {
            throw ActivationException("请先粘贴激活码或选择激活二维码图片")
        }
        // Only the first matching resolver is tried; if its resolve throws, no later resolver gets
        // a chance.
        val resolver = resolvers.firstOrNull { it.canHandle(normalizedCode) }
            ?: throw ActivationException("无法识别该激活码格式，请粘贴以 DFM1- 开头的测试激活码")
        val payload = resolver.resolve(normalizedCode, pin)
        val nowMs = clock.nowMillis()
        // A null or non-positive expiry means the code never expires; otherwise expiry is
        // inclusive, so expiresAt 1000 with now 1000 is already expired.
        if (payload.expiresAtMillis != null && payload.expiresAtMillis > 0L && nowMs >= payload.expiresAtMillis) {
            throw ActivationException("该测试激活码已过期，请联系开发者获取新的激活码")
        }

        // 内测默认中转域名 = 激活码携带的 hosts，缺省回落默认国内域名。
        val appliedHosts = payload.hosts.ifEmpty { RelayRoutingConfig.DEFAULT_DOMESTIC_HOSTS }
        // The preset is kept except for its hosts; payload hosts [a, b] give relayBaseUrl "a"
        // below.
        val defaultRoutingConfig = RelayRoutingConfig.suiXiangStandardPreset()
            .copy(hosts = appliedHosts)
        val appliedBaseUrl = appliedHosts.firstOrNull().orEmpty()
        // The main model is the first enabled route with a non-blank model id, or an empty string
        // if there is none.
        val defaultLlmModel = defaultRoutingConfig.activeProfile().routes
            .firstOrNull { it.enabled && it.modelId.isNotBlank() }?.modelId.orEmpty()
        val channelIdsToClear = RelayRoutingConfig.defaultChannels().map { it.id }
        // Every default channel, every payload channel and "legacy" are written once each, and
        // missing or blank keys become null, which clears stale keys. For example, defaults [x, y]
        // with payload {y: " k ", z: ""} write x=null, y="k", z=null and legacy=null.
        val channelKeysToWrite = (channelIdsToClear + payload.keys.keys + "legacy").distinct()
        settingsRepository.setLlmApiKey(null)
        channelKeysToWrite.forEach { channelId ->
            settingsRepository.setChannelApiKey(channelId, payload.keys[channelId]?.trim()?.takeIf(String::isNotEmpty))
        }
        // The mode comes from the resolver's class: only the offline resolver yields OFFLINE_CODE,
        // and any other resolver counts as an online account.
        val mode = if (resolver is OfflineActivationCodeResolver) {
            ActivationMode.OFFLINE_CODE
        } else {
            ActivationMode.ONLINE_ACCOUNT
        }
        val metadata = ActivationMetadata(
            mode = mode,
            codeId = payload.id,
            planLabel = payload.label,
            quotaHint = payload.quotaHint,
            activatedAtMillis = nowMs,
            expiresAtMillis = payload.expiresAtMillis,
            dashboardUrl = payload.dashboardUrl,
        )
        // One update writes routing, models, search provider and metadata together; all other
        // settings keep their values through copy.
        settingsRepository.update { settings ->
            settings.copy(
                // 模型路由从 SUI 内置标准预设的首条已启用路由起步。
                relayBaseUrl = appliedBaseUrl,
                mainModelId = defaultLlmModel,
                asrModelId = defaultRoutingConfig.asrModelId,
                ttsModelId = defaultRoutingConfig.ttsModelId,
                ttsVoice = defaultRoutingConfig.ttsVoice,
                imageGenModelId = defaultRoutingConfig.imageGenModelId,
                relayRouting = defaultRoutingConfig,
                webSearchProvider = WebSearchProviderType.SUIXIANG_GROK,
                // 激活码若自带更新清单地址则一并覆盖；不携带则保留已有地址，不会被抹成空。
                updateManifestUrl = payload.updateManifestUrl?.takeIf { it.isNotBlank() } ?: settings.updateManifestUrl,
                activationMetadata = metadata,
            )
        }
        // 通知中转路由配置已变更；回调抛出的异常被忽略。
        runCatching { onRelayConfigChanged() }
        // channelCount counts every payload entry, blank keys included. updateManifestApplied
        // follows the same non-blank rule as the manifest override above.
        ActivationResult(
            mode = mode,
            accountId = payload.id,
            planLabel = payload.label,
            quotaHint = payload.quotaHint,
            channelCount = payload.keys.size,
            updateManifestApplied = !payload.updateManifestUrl.isNullOrBlank(),
        )
    }

}
