/*
 * Compile-time iLink protocol constants: identifiers, default hosts and timeouts in milliseconds,
 * where 35_000L is 35 seconds.
 */
package com.quatadex.agent.inbox.ilink

/**
 * Shared iLink protocol constants.
 */
object ILinkProtocol {
    const val ILINK_APP_ID = "bot"
    const val REFERENCE_PLUGIN_VERSION = "2.4.10"
    const val DEFAULT_BOT_TYPE = "3"
    const val DEFAULT_QR_POLL_TIMEOUT_MS = 35_000L
    const val DEFAULT_LONG_POLL_TIMEOUT_MS = 35_000L
    /**
     * 15 seconds, shorter than the 35-second poll defaults above.
     */
    const val DEFAULT_API_TIMEOUT_MS = 15_000L
    const val STALE_TOKEN_ERRCODE = -14
    const val DEFAULT_API_BASE_URL = "https://ilinkai.weixin.qq.com"
    const val DEFAULT_CDN_BASE_URL = "https://novac2c.cdn.weixin.qq.com/c2c"
    const val DEFAULT_BOT_AGENT = "DreamFlutterMobile/1.0"
}
