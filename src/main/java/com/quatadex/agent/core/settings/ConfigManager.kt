/*
 * Exports and imports the app settings as a JSON document, with API keys and admin-password
 * directives carried in a block that is encrypted under a passphrase. Export reads the settings
 * and secrets from SettingsRepository, and optionally the admin hash from AdminAuthStore, then has
 * ConfigCrypto encrypt and encode them. Import decodes and decrypts, checks any admin hash,
 * upgrades schema 1 documents and writes the settings and then the secrets. It then wipes stored
 * keys when new relay hosts arrive without keys, and applies admin-password directives last. The
 * settings from before the import are read before the update, because the host comparison depends
 * on them.
 */
package com.quatadex.agent.core.settings

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.security.AdminAuthManager
import com.quatadex.agent.core.security.AdminAuthStore
import com.quatadex.agent.core.security.ConfigCrypto
import com.quatadex.agent.core.security.ConfigCryptoException
import com.quatadex.agent.core.security.ConfigDecryptionException
import com.quatadex.agent.core.security.ConfigExportDocument
import com.quatadex.agent.core.security.ConfigSecrets
import com.quatadex.agent.core.security.PasswordHasher
import com.quatadex.agent.llm.LlmConfig
import kotlinx.coroutines.withContext

class ConfigManager(
    private val settingsRepository: SettingsRepository,
    private val adminAuthManager: AdminAuthManager,
    private val adminAuthStore: AdminAuthStore,
    private val passwordHasher: PasswordHasher,
    private val configCrypto: ConfigCrypto,
    private val clock: Clock,
    private val dispatchers: DispatchersProvider,
) {
    suspend fun exportConfigJson(options: ConfigExportOptions = ConfigExportOptions()): String =
        withContext(dispatchers.io) {
            // A blank new admin password counts as none, so a blank value never forces encryption
            // or changes the password.
            val newPassword = options.newAdminPassword?.takeIf { it.isNotBlank() }
            if (newPassword != null && options.passphrase.isNullOrBlank()) {
                throw ConfigCryptoException("设置新管理员密码时必须提供加密口令")
            }

            // Any key, hash or new password needs the encrypted block, and that block needs a
            // non-blank passphrase.
            val needEncryptSecrets =
                options.includeKeys || options.includeAdminPasswordHash || newPassword != null
            val settings = settingsRepository.getCurrentSettings()
            val encryptedSecrets =
                if (needEncryptSecrets) {
                    if (options.passphrase.isNullOrBlank()) {
                        throw ConfigCryptoException("导出含密钥的配置必须提供加密口令")
                    }
                    val channelIds = settings.relayRouting.channels.map { it.id }
                    val globalKeys =
                        if (options.includeKeys) settingsRepository.readSecrets() else ConfigSecrets()
                    val channelKeys =
                        if (options.includeKeys) {
                            settingsRepository.getAllChannelApiKeys(channelIds)
                        } else {
                            emptyMap()
                        }
                    // Map addition lets a repository channel key replace a global entry with the
                    // same channel id.
                    val secrets =
                        globalKeys.copy(
                            channelApiKeys = globalKeys.channelApiKeys + channelKeys,
                        )
                    // The stored hash is read only on request, so a hash can be carried to another
                    // install without revealing the password.
                    val adminHash =
                        if (options.includeAdminPasswordHash) {
                            adminAuthStore.read().passwordHash
                        } else {
                            null
                        }
                    val payload =
                        secrets.copy(
                            newAdminPassword = newPassword,
                            resetAdminPassword = options.resetAdminPassword,
                            adminPasswordHash = adminHash,
                        )
                    configCrypto.encryptSecrets(payload, options.passphrase)
                } else {
                    null
                }
            val document =
                ConfigExportDocument(
                    schemaVersion = ConfigCrypto.CURRENT_SCHEMA_VERSION,
                    exportedAtMillis = clock.nowMillis(),
                    settings = settings,
                    encryptedSecrets = encryptedSecrets,
                    resetAdminPassword = if (needEncryptSecrets) false else options.resetAdminPassword,
                )
            configCrypto.encodeDocument(document)
        }

    suspend fun importConfigJson(
        jsonText: String,
        passphrase: String? = null,
        clearMissingSecrets: Boolean = false,
    ): ConfigImportResult =
        withContext(dispatchers.io) {
            // Decoding, decryption and the hash check all happen before anything is written, so a
            // wrong passphrase or a bad hash throws and leaves the settings and secrets as they
            // were.
            val document = configCrypto.decodeDocument(jsonText)
            val secrets =
                document.encryptedSecrets?.let { encryptedPayload ->
                    if (passphrase.isNullOrBlank()) {
                        throw ConfigDecryptionException("该配置文件包含加密密钥，请输入解密口令")
                    }
                    val decrypted = configCrypto.decryptSecrets(encryptedPayload, passphrase)
                    decrypted.adminPasswordHash?.let { hash ->
                        if (!passwordHasher.isValidEncodedHash(hash)) {
                            throw ConfigCryptoException("配置中的管理员密码哈希格式无效")
                        }
                    }
                    decrypted
                }
            // Schema 1 documents carry a single relay URL and model; map them onto one legacy channel and route.
            val normalizedSettings =
                if (document.schemaVersion == 1 &&
                    document.settings.relayBaseUrl.isNotBlank() &&
                    document.settings.mainModelId.isNotBlank()
                ) {
                    val legacyBaseUrl = document.settings.relayBaseUrl.trim()
                    val legacyProfile =
                        ModelTierProfile(
                            tier = ModelTier.STANDARD,
                            reasoningEffort = "low",
                            routes =
                                listOf(
                                    ChatModelRoute(
                                        id = "legacy_route_1",
                                        channelId = "legacy",
                                        modelId = document.settings.mainModelId.trim(),
                                    ),
                                ),
                        )
                    val normalizedRouting =
                        document.settings.relayRouting.copy(
                            hosts = listOf(legacyBaseUrl),
                            channels =
                                listOf(
                                    RelayChannelConfig(
                                        id = "legacy",
                                        name = "导入中转站",
                                    ),
                                ),
                            tierProfiles =
                                mapOf(
                                    ModelTier.STANDARD to legacyProfile,
                                ),
                        )
                    document.settings.copy(relayRouting = normalizedRouting)
                } else {
                    document.settings
                }
            // This is captured before the update so that introducesUnboundRelayHosts can compare
            // the old hosts with the new ones.
            val previousSettings = settingsRepository.getCurrentSettings()
            val updated = settingsRepository.update { normalizedSettings }
            if (secrets != null) {
                // A schema 1 file with llmApiKey "k" and no channel keys becomes {legacy -> k},
                // matching the channel created above. With clearMissingSecrets, writeSecrets is
                // asked to clear secrets that are absent from the file.
                val normalizedSecrets =
                    if (document.schemaVersion == 1 &&
                        secrets.channelApiKeys.isEmpty() &&
                        !secrets.llmApiKey.isNullOrBlank()
                    ) {
                        secrets.copy(
                            channelApiKeys = mapOf("legacy" to secrets.llmApiKey),
                        )
                    } else {
                        secrets
                    }
                settingsRepository.writeSecrets(normalizedSecrets, clearMissingSecrets)
            }
            if ((secrets == null || (secrets.llmApiKey.isNullOrBlank() && secrets.channelApiKeys.isEmpty())) &&
                introducesUnboundRelayHosts(previousSettings, normalizedSettings)
            ) {
                // New relay hosts arrived without keys: drop stored keys so they are not sent to those hosts.
                val channelIdsToClear =
                    (previousSettings.relayRouting.channels.map { it.id } +
                        normalizedSettings.relayRouting.channels.map { it.id } +
                        RelayRoutingConfig.defaultChannels().map { it.id } + "legacy").distinct()
                settingsRepository.setLlmApiKey(null)
                channelIdsToClear.forEach { settingsRepository.setChannelApiKey(it, null) }
            }

            // This runs after the settings and secrets are written, so a failure in the admin
            // manager leaves the imported settings in place.
            val resetAdmin =
                applyAdminPasswordDirectives(
                    secrets = secrets,
                    topLevelReset = document.resetAdminPassword,
                )

            ConfigImportResult(
                schemaVersion = document.schemaVersion,
                importedSecrets = secrets != null,
                adminPasswordReset = resetAdmin,
                appliedSettings = updated,
            )
        }

    /**
     * The first directive that applies wins: a new password, then a reset inside the secrets, then
     * the imported hash, then the top-level reset. The result is true only when one of them was
     * applied.
     */
    private suspend fun applyAdminPasswordDirectives(
        secrets: ConfigSecrets?,
        topLevelReset: Boolean,
    ): Boolean {
        if (secrets != null) {
            if (!secrets.newAdminPassword.isNullOrBlank()) {
                adminAuthManager.resetPassword(secrets.newAdminPassword)
                return true
            }
            if (secrets.resetAdminPassword) {
                adminAuthManager.resetPassword(null)
                return true
            }
            if (!secrets.adminPasswordHash.isNullOrBlank()) {
                adminAuthManager.applyPasswordHash(secrets.adminPasswordHash)
                return true
            }
        }
        if (topLevelReset) {
            adminAuthManager.resetPassword(null)
            return true
        }
        return false
    }

    private fun introducesUnboundRelayHosts(
        previous: AppSettings,
        next: AppSettings,
    ): Boolean {
        // If either side has no origins, the result is false. So an install that had no relay
        // host, or an import that defines none, never triggers key clearing.
        val previousHosts = extractAllRelayOrigins(previous)
        if (previousHosts.isEmpty()) return false
        val nextHosts = extractAllRelayOrigins(next)
        if (nextHosts.isEmpty()) return false
        // Only hosts added by the import count here. A subset of the previous hosts returns false.
        return nextHosts.any { it !in previousHosts }
    }

    /**
     * Origins are collected from the legacy relayBaseUrl, the routing hosts and each channel's
     * custom base URLs. Each one is normalized by LlmConfig.normalizeHostOrigin, and empty results
     * are dropped. The set merges duplicates, so two URLs that normalize to the same origin count
     * once.
     */
    private fun extractAllRelayOrigins(settings: AppSettings): Set<String> =
        buildSet {
            LlmConfig.normalizeHostOrigin(settings.relayBaseUrl)
                .takeIf { it.isNotEmpty() }
                ?.let(::add)
            settings.relayRouting.hosts
                .mapNotNull { LlmConfig.normalizeHostOrigin(it).takeIf(String::isNotEmpty) }
                .forEach(::add)
            settings.relayRouting.channels.forEach { channel ->
                channel.customBaseUrls
                    .mapNotNull { LlmConfig.normalizeHostOrigin(it).takeIf(String::isNotEmpty) }
                    .forEach(::add)
            }
        }
}
