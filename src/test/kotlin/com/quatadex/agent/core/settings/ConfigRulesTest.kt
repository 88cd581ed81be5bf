/*
 * Tests ConfigManager's import and export rules through the Koin graph from CoreKoinRule.
 * Exporting with keys needs a passphrase. Importing settings that point at new relay hosts without
 * keys clears the stored channel key. A schema 1 document becomes a single legacy route and can
 * reset the admin password. Documents are built directly as ConfigExportDocument JSON so the
 * schema number and reset flag can be chosen.
 */
package com.quatadex.agent.core.settings

import android.app.Application
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.security.AdminAuthManager
import com.quatadex.agent.core.security.AdminVerifyResult
import com.quatadex.agent.core.security.ConfigCryptoException
import com.quatadex.agent.core.security.ConfigExportDocument
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConfigRulesTest {
    @get:Rule
    val koin = CoreKoinRule()

    /**
     * Builds a document whose fourth argument is null and whose second is a fixed 1L; only the
     * schema, the settings and the reset flag vary.
     */
    private fun document(schema: Int, settings: AppSettings, reset: Boolean = false) =
        Json.encodeToString(ConfigExportDocument.serializer(), ConfigExportDocument(schema, 1L, settings, null, reset))

    @Test
    fun keysNeedAPassphraseAndNewHostsWithoutKeysDropTheStoredKeys() = runBlocking {
        val manager = koin.get<ConfigManager>()
        val repo = koin.get<SettingsRepository>()
        assertEquals("导出含密钥的配置必须提供加密口令", assertThrows(ConfigCryptoException::class.java) {
            runBlocking { manager.exportConfigJson(ConfigExportOptions(includeKeys = true)) }
        }.message)

        repo.setChannelApiKey(RelayRoutingConfig.CHANNEL_MINER, "sk-old")
        val moved = AppSettings().let { it.copy(relayRouting = it.relayRouting.copy(hosts = listOf("https://other.example"))) }
        manager.importConfigJson(document(2, moved))
        assertNull(repo.getChannelApiKey(RelayRoutingConfig.CHANNEL_MINER))

        repo.setChannelApiKey(RelayRoutingConfig.CHANNEL_MINER, "sk-old")
        // This export has a passphrase and a new admin password but no includeKeys, so it carries
        // no keys. Its settings are then swapped for yet another host before the import.
        val directiveOnly = Json.decodeFromString(ConfigExportDocument.serializer(), manager.exportConfigJson(ConfigExportOptions(passphrase = "p", newAdminPassword = "pw2")))
        manager.importConfigJson(Json.encodeToString(ConfigExportDocument.serializer(), directiveOnly.copy(settings = moved.copy(relayRouting = moved.relayRouting.copy(hosts = listOf("https://third.example"))))), passphrase = "p")
        assertNull(repo.getChannelApiKey(RelayRoutingConfig.CHANNEL_MINER))
    }

    @Test
    fun aSchemaOneDocumentBecomesOneLegacyRouteAndCanResetTheAdminPassword() = runBlocking {
        val auth = koin.get<AdminAuthManager>()
        auth.setupPassword("pw")
        // The padded relayBaseUrl shows that the import trims it into the single host asserted
        // below.
        val legacy = AppSettings(relayBaseUrl = " http://127.0.0.1:8080 ", mainModelId = "m1")

        val result = koin.get<ConfigManager>().importConfigJson(document(1, legacy, reset = true))

        val routing = result.appliedSettings.relayRouting
        assertEquals(listOf("http://127.0.0.1:8080"), routing.hosts)
        assertEquals(listOf("legacy" to "m1"), routing.activeProfile().routes.map { it.channelId to it.modelId })
        assertEquals(true, result.adminPasswordReset)
        assertEquals(AdminVerifyResult.NotConfigured, auth.verifyPassword("pw"))
    }
}
