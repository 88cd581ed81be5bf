/*
 * Runs settings and secrets end to end through the Koin graph; configure writes a host, a model id
 * and two secrets. One test builds a second DataStoreSettingsRepository over the same DataStore
 * and secrets location to show that they persist. The other exports a config with keys, wipes the
 * settings, the secrets file and the keystore state, then imports it back. Both tests check that a
 * lost keystore key or a wrong passphrase surfaces as a typed exception with its default message.
 */
package com.quatadex.agent.core.settings

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.security.AndroidKeyStoreSecretStore
import com.quatadex.agent.core.security.ConfigDecryptionException
import com.quatadex.agent.core.security.SecretDecryptionException
import com.quatadex.agent.core.storage.DataPaths
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsJobsTest {
    @get:Rule
    val koin = CoreKoinRule()

    private fun configure(repo: SettingsRepository) = runBlocking {
        repo.update {
            it.copy(
                relayRouting = it.relayRouting.copy(hosts = listOf("http://127.0.0.1:9")),
                mainModelId = "model-x",
            )
        }
        repo.setChannelApiKey(RelayRoutingConfig.CHANNEL_QWEN, "sk-qwen-1")
        repo.setWebSearchApiKey("search-key")
    }

    @Test
    fun settingsAndSecretsPersistAndAnUnreadableSecretIsReported() = runBlocking {
        configure(koin.get())

        // A separately built repository and AndroidKeyStoreSecretStore, made from the same
        // DataStore and DataPaths, serve the reads below.
        val again = DataStoreSettingsRepository(
            koin.get<DataStore<Preferences>>(),
            AndroidKeyStoreSecretStore(koin.get<DataPaths>()),
        )
        val settings = again.getCurrentSettings()
        assertEquals(listOf("http://127.0.0.1:9"), settings.relayRouting.hosts)
        assertEquals("model-x", settings.mainModelId)
        assertEquals("sk-qwen-1", again.getChannelApiKey(RelayRoutingConfig.CHANNEL_QWEN))
        assertEquals("search-key", again.getWebSearchApiKey())

        // The keystore key is gone (e.g. a restored device): the secret can't be decrypted.
        AndroidKeyStoreStandIn.install()
        val error = assertThrows(SecretDecryptionException::class.java) {
            again.getChannelApiKey(RelayRoutingConfig.CHANNEL_QWEN)
        }
        assertEquals(SecretDecryptionException.DEFAULT_MESSAGE, error.message)
    }

    @Test
    fun configExportWithKeysImportsIntoFreshDataAndRefusesAWrongPassphrase() = runBlocking {
        val repo = koin.get<SettingsRepository>()
        configure(repo)
        val manager = koin.get<ConfigManager>()
        val json = manager.exportConfigJson(ConfigExportOptions(includeKeys = true, passphrase = "pass-1"))

        // Fresh data: default settings, no secrets file, no keystore key.
        repo.update { AppSettings() }
        // Deleting the secrets file and calling AndroidKeyStoreStandIn.install() again leaves no
        // readable secret, which the null key on the next line confirms.
        File(koin.get<DataPaths>().rootDir, AndroidKeyStoreSecretStore.SECRETS_FILE_NAME).delete()
        AndroidKeyStoreStandIn.install()
        assertNull(repo.getChannelApiKey(RelayRoutingConfig.CHANNEL_QWEN))

        val wrong = assertThrows(ConfigDecryptionException::class.java) {
            runBlocking { manager.importConfigJson(json, passphrase = "wrong") }
        }
        assertEquals(ConfigDecryptionException.DEFAULT_MESSAGE, wrong.message)
        // The failed import must leave the settings untouched, so the model id is still the
        // default rather than model-x.
        assertEquals(AppSettings().mainModelId, repo.getCurrentSettings().mainModelId)

        // The right passphrase brings back the settings and both secrets, which are readable again
        // even though the keystore state was reset.
        val result = manager.importConfigJson(json, passphrase = "pass-1")
        assertEquals(true, result.importedSecrets)
        assertEquals("model-x", repo.getCurrentSettings().mainModelId)
        assertEquals(listOf("http://127.0.0.1:9"), repo.getCurrentSettings().relayRouting.hosts)
        assertEquals("sk-qwen-1", repo.getChannelApiKey(RelayRoutingConfig.CHANNEL_QWEN))
        assertEquals("search-key", repo.getWebSearchApiKey())
    }
}
