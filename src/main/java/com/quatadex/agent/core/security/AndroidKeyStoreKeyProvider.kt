/*
 * Gets or creates an AES-256 key held by the Android Keystore under one alias, for GCM encryption
 * and decryption with no padding.
 */
package com.quatadex.agent.core.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * [SecretKeyProvider] over the device's Android Keystore: one AES-256 GCM key under [alias].
 */
class AndroidKeyStoreKeyProvider(
    private val alias: String = DEFAULT_ALIAS,
) : SecretKeyProvider {

    /**
     * Each call opens the keystore afresh; load(null) is how the Android Keystore provider is
     * loaded.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

    override fun getKeyOrNull(): SecretKey? =
        (keyStore().getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey

    override fun getOrCreateKey(): SecretKey {
        // An existing key is reused, so data encrypted earlier can still be decrypted; a key is
        // made only when none exists.
        getKeyOrNull()?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        // The key is stored in the Keystore under the alias, so later getKeyOrNull calls find it.
        return generator.generateKey()
    }

    override fun deleteKey() {
        // Data encrypted with the deleted key can no longer be decrypted.
        keyStore().deleteEntry(alias)
    }

    companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val DEFAULT_ALIAS = "quatadex_secret_store_key"
    }
}
