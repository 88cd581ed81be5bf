/*
 * Turns an aes_key string into a 16-byte AES-128 key, either directly through parse or through
 * resolveForMedia, which picks which of two optional key strings to parse. Every rejected input
 * ends in AppError.Content, never a null.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.core.common.AppError
import java.util.Base64

object AesKeyParser {

    private val hex32Regex = Regex("^[0-9a-fA-F]{32}$")

    /**
     * 解析 `aes_key` 字符串为 16 字节 AES-128 密钥。
     *
     * 支持三种格式：32 字符 Hex、Base64 编码的 16 字节原始密钥，
     * 以及 Base64 编码的 32 字符 ASCII Hex 字符串（需再做一次 Hex 解码）。
     */
    fun parse(rawKey: String): ByteArray {
        val trimmed = rawKey.trim()
        if (trimmed.isEmpty()) throw AppError.Content("aes_key 不能为空")

        // 1. 优先判断原始字符串是否本身就是 32 字符 Hex 格式
        if (hex32Regex.matches(trimmed)) {
            return decodeHex(trimmed)
        }

        // 2. 尝试 Base64 解码
        val decoded = try {
            Base64.getDecoder().decode(trimmed)
        } catch (e: IllegalArgumentException) {
            throw AppError.Content("无效的 aes_key Base64 编码", e)
        }

        when (decoded.size) {
            16 -> return decoded
            // A 44-character Base64 string holding 32 hex characters lands here; 32 decoded bytes
            // that are not all hex fall through to the final throw.
            32 -> {
                // 尝试把 32 字节视为 ASCII 字符串，且为有效 Hex 字符
                val asciiString = String(decoded, Charsets.US_ASCII)
                if (hex32Regex.matches(asciiString)) {
                    return decodeHex(asciiString)
                }
            }
            else -> throw AppError.Content("aes_key 解码长度无效: ${decoded.size} 字节")
        }

        throw AppError.Content("32 字节 Base64 解码结果非有效 Hex 字符串")
    }

    /**
     * 解析媒体密钥：优先使用 [itemAesKeyHex]，其次 [mediaAesKeyBase64]；
     * 两者均为空时返回 null。
     */
    fun resolveForMedia(itemAesKeyHex: String? = null, mediaAesKeyBase64: String? = null): ByteArray? {
        // The item key wins whenever it is non-blank, even if the media key is also set, and a
        // parse failure is thrown rather than falling back to the other key.
        if (!itemAesKeyHex.isNullOrBlank()) {
            return parse(itemAesKeyHex.trim())
        }
        val base64Key = mediaAesKeyBase64?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return parse(base64Key)
    }

    private fun decodeHex(hex: String): ByteArray {
        val out = ByteArray(16)
        for (i in 0..15) {
            val h = Character.digit(hex[i * 2], 16)
            val l = Character.digit(hex[i * 2 + 1], 16)
            if (h < 0 || l < 0) throw AppError.Content("aes_key 包含非法 Hex 字符")
            // The high nibble is shifted left four bits and OR'd with the low one, so "a5" gives
            // 10*16+5 = 165, stored as byte -91.
            out[i] = ((h shl 4) or l).toByte()
        }
        return out
    }
}
