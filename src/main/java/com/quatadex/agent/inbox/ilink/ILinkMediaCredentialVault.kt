/*
 * Moves the secret fields of an ILinkMediaMeta (encrypt query param, full URL and both AES keys)
 * into a SecretStore and back again. seal writes them as JSON under a key built from a credential
 * reference, then returns whatever scrubbedForStorage gives for that reference. unseal reads that
 * JSON and copies the fields back into the meta. purge deletes the stored entry. unseal hands the
 * input back unchanged whenever the reference, the stored entry or the decoding is missing or
 * fails.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.core.security.SecretKeys
import com.quatadex.agent.core.security.SecretStore
import java.util.UUID
import kotlinx.serialization.json.Json

class ILinkMediaCredentialVault(
    private val secretStore: SecretStore,
    private val json: Json = OkHttpILinkApi.defaultJson,
) {
    fun seal(meta: ILinkMediaMeta): ILinkMediaMeta {
        if (!meta.hasSensitiveCredentials()) return meta
        // A non-blank existing reference is reused, so sealing again overwrites the same store
        // entry; otherwise a random UUID starts a new one.
        val credentialRef = meta.credentialRef?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        secretStore.put(
            key = SecretKeys.mediaCredentialKey(credentialRef),
            value = json.encodeToString(
                SealedMediaCredential.serializer(),
                SealedMediaCredential(
                    encryptQueryParam = meta.encryptQueryParam,
                    fullUrl = meta.fullUrl,
                    mediaAesKeyBase64 = meta.mediaAesKeyBase64,
                    itemAesKeyHex = meta.itemAesKeyHex,
                ),
            ),
        )
        return meta.scrubbedForStorage(credentialRef)
    }

    fun unseal(meta: ILinkMediaMeta): ILinkMediaMeta {
        // Meta that still carries credentials needs no lookup.
        if (meta.hasSensitiveCredentials()) return meta
        val credentialRef = meta.credentialRef?.takeIf { it.isNotBlank() } ?: return meta
        val payload = secretStore.get(SecretKeys.mediaCredentialKey(credentialRef)) ?: return meta
        val sealed = runCatching {
            json.decodeFromString(SealedMediaCredential.serializer(), payload)
        }.getOrNull() ?: return meta
        return meta.copy(
            encryptQueryParam = sealed.encryptQueryParam,
            fullUrl = sealed.fullUrl,
            mediaAesKeyBase64 = sealed.mediaAesKeyBase64,
            itemAesKeyHex = sealed.itemAesKeyHex,
        )
    }

    fun purge(credentialRef: String?) {
        val ref = credentialRef?.takeIf { it.isNotBlank() } ?: return
        // Errors from the store are swallowed, so purging never throws.
        runCatching { secretStore.remove(SecretKeys.mediaCredentialKey(ref)) }
    }
}
