/*
 * Builds the HTTP headers for iLink calls: a packed client version, a random Base64 UIN and an
 * optional bearer token. buildPostHeaders calls generateWechatUin and buildCommonHeaders, so each
 * POST header map carries a fresh UIN.
 */
package com.quatadex.agent.inbox.ilink

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64

object ILinkHeaders {
    private val defaultRandom = SecureRandom()

    /**
     * Packs "2.4.10" -> 0x0002040A (major, minor and patch one byte each).
     */
    fun encodeClientVersion(version: String = "2.4.10"): Int {
        val parts = version.split('.')
        // Missing or non-numeric parts become 0, so "3" packs to 0x00030000.
        val major = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val patch = parts.getOrNull(2)?.toIntOrNull() ?: 0
        // Each part is masked to one byte, so a part of 256 wraps to 0.
        return ((major and 0xFF) shl 16) or ((minor and 0xFF) shl 8) or (patch and 0xFF)
    }

    fun generateWechatUin(random: SecureRandom = defaultRandom): String {
        val bytes = ByteArray(4)
        random.nextBytes(bytes)
        // Masking turns the signed int into its unsigned 32-bit value, e.g. bytes FF FF FF FF give
        // 4294967295 rather than -1.
        val uint32 = ByteBuffer.wrap(bytes).int.toLong() and 0xFFFFFFFFL
        val decimal = uint32.toString()
        // The decimal text, not the raw bytes, is what gets Base64-encoded.
        return Base64.getEncoder().encodeToString(decimal.toByteArray(Charsets.UTF_8))
    }

    /**
     * Headers shared by all iLink requests.
     */
    fun buildCommonHeaders(
        clientVersion: Int = encodeClientVersion()
    ): Map<String, String> = mapOf(
        "iLink-App-Id" to "bot",
        "iLink-App-ClientVersion" to clientVersion.toString()
    )

    /**
     * Headers for POST requests.
     */
    fun buildPostHeaders(
        botToken: String? = null,
        clientVersion: Int = encodeClientVersion(),
        random: SecureRandom = defaultRandom
    ): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        headers["Content-Type"] = "application/json"
        headers["AuthorizationType"] = "ilink_bot_token"
        headers["X-WECHAT-UIN"] = generateWechatUin(random)
        headers.putAll(buildCommonHeaders(clientVersion))
        // A blank or whitespace-only token adds no Authorization header.
        val token = botToken?.trim()
        if (!token.isNullOrEmpty()) {
            headers["Authorization"] = "Bearer $token"
        }
        return headers
    }
}
