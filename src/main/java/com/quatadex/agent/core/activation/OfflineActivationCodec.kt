package com.quatadex.agent.core.activation

import com.quatadex.agent.core.security.ConfigCrypto

/**
 * Offline test activation codes: `DFM1-…`, and `DFM1P-…` for codes that need a PIN.
 *
 * [normalizeRawCode] picks the code out of pasted or scanned text. The code layout and the key
 * that signs it are not part of this app's source, so [decode] accepts no code: every code is
 * refused, and no code is ever made here.
 */
class OfflineActivationCodec(
    private val configCrypto: ConfigCrypto = ConfigCrypto(),
) {
    /** The first code found in [raw] with its whitespace removed, or "" when there is none. */
    fun normalizeRawCode(raw: String): String =
        CODE_REGEX.find(raw.filterNot(Char::isWhitespace))?.value.orEmpty()

    fun canDecode(raw: String): Boolean = normalizeRawCode(raw).isNotEmpty()

    fun requiresPin(raw: String): Boolean = normalizeRawCode(raw).startsWith(PIN_PREFIX)

    fun decode(raw: String, pin: String? = null): ActivationPayload {
        val code = normalizeRawCode(raw)
        if (code.isEmpty()) throw ActivationException("无法识别该激活码格式，请粘贴以 DFM1- 开头的测试激活码")
        if (requiresPin(code) && pin.isNullOrBlank()) throw ActivationException("该激活码需要口令，请输入口令")
        throw ActivationException("激活码校验失败，请联系开发者获取新的激活码")
    }

    companion object {
        const val PREFIX = "DFM1-"
        const val PIN_PREFIX = "DFM1P-"
        private val CODE_REGEX = Regex("DFM1P?-[A-Za-z0-9_\\-.~+/=]+")
    }
}
