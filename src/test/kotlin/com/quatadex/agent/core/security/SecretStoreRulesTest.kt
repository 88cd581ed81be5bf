/*
 * Checks that a secret's ciphertext is bound to the name it was stored under. The test writes two
 * secrets through AndroidKeyStoreSecretStore, then rewrites the encrypted JSON envelope on disk so
 * that one name carries the other name's entry. Reading that name must then fail instead of
 * returning the other value.
 */
package com.quatadex.agent.core.security

import android.app.Application
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecretStoreRulesTest {
    @Test
    fun aCiphertextCopiedUnderAnotherNameDoesNotDecrypt() {
        AndroidKeyStoreStandIn.install()
        val file = File(Files.createTempDirectory("secrets").toFile(), "secrets.enc")
        val store = AndroidKeyStoreSecretStore(file, AndroidKeyStoreKeyProvider())
        store.put("llm_api_key", "sk-1")
        store.put("web_search_api_key", "k-2")
        assertEquals("sk-1", store.get("llm_api_key"))

        val envelope = Json.decodeFromString(SecretStoreEnvelope.serializer(), file.readText())
        // Both names now hold the same entry, so a successful decrypt would have returned sk-1
        // under web_search_api_key.
        val swapped = envelope.copy(entries = envelope.entries + ("web_search_api_key" to envelope.entries.getValue("llm_api_key")))
        file.writeText(Json.encodeToString(SecretStoreEnvelope.serializer(), swapped))

        assertThrows(SecretDecryptionException::class.java) { store.get("web_search_api_key") }
    }
}
