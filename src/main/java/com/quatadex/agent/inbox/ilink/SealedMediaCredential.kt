package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.Serializable

/**
 * The credential fields of an [ILinkMediaMeta], kept in the secret store under its credentialRef.
 */
@Serializable
data class SealedMediaCredential(
    val encryptQueryParam: String? = null,
    val fullUrl: String? = null,
    val mediaAesKeyBase64: String? = null,
    val itemAesKeyHex: String? = null,
)
