/*
 * Build-variant switches: demo mode is off, and both factories return null.
 */
package com.quatadex.agent.llm.search

/** 发行档搜索装配开关。 */
object VariantSearchSupport {
    const val isDemoModeSupported = false
    fun createDemoSearchProvider(): WebSearchProvider? = null

    fun createFallbackVoiceWavBytes(): ByteArray? = null
}
