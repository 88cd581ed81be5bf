/*
 * Holds serializable metadata for one media message, some of it access credentials such as CDN
 * query parameters, URLs and AES keys. One method reports whether any of those four credential
 * fields are set, and another returns a copy with all four nulled and credentialRef replaced.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.Serializable

/**
 * Credential-bearing media/CDN metadata.
 */
@Serializable
data class ILinkMediaMeta(
    val msgType: String,
    val encryptQueryParam: String? = null,
    val fullUrl: String? = null,
    val mediaAesKeyBase64: String? = null,
    val itemAesKeyHex: String? = null,
    val fileName: String? = null,
    val expectedSizeBytes: Long? = null,
    val md5: String? = null,
    val playLengthSec: Int? = null,
    val voiceEncodeType: Int? = null,
    val contextTokenPresent: Boolean = false,
    val credentialRef: String? = null,
) {
    /**
     * Returns true if any of the four credential fields holds non-blank text, so fullUrl = " "
     * alone gives false. credentialRef and contextTokenPresent never affect the result.
     */
    fun hasSensitiveCredentials(): Boolean =
        !encryptQueryParam.isNullOrBlank() ||
            !fullUrl.isNullOrBlank() ||
            !mediaAesKeyBase64.isNullOrBlank() ||
            !itemAesKeyHex.isNullOrBlank()

    /** Returns a copy with credential fields nulled and [credentialRef] replaced. */
    fun scrubbedForStorage(credentialRef: String? = null): ILinkMediaMeta =
        copy(
            encryptQueryParam = null,
            fullUrl = null,
            mediaAesKeyBase64 = null,
            itemAesKeyHex = null,
            credentialRef = credentialRef,
        )
}
