package com.quatadex.agent.inbox.ilink

/**
 * Variant-conditional iLink inbox capabilities. Demo paths are disabled in this variant.
 */
object VariantInboxSupport {
    /**
     * Stable: always `false`.
     */
    const val isDemoModeSupported: Boolean = false

    /**
     * Every token counts as non-demo, so demo branches are never taken.
     */
    fun isDemoToken(botToken: String?): Boolean = false

    /**
     * Null means no demo QR code here.
     */
    fun generateDemoQrCode(nowMillis: Long): ILinkQrCodeResponse? = null

    fun generateDemoBotToken(nowMillis: Long): String? = null
}
