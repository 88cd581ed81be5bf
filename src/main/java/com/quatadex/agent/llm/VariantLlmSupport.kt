/*
 * Reports this variant's LLM capabilities as fixed constants.
 */
package com.quatadex.agent.llm

import java.io.File

/** Variant-specific LLM entry points. */
object VariantLlmSupport {
    const val isDebugToolsSupported = false

    /**
     * Always null; ttsOutputDir is unused.
     */
    fun createDemoClient(ttsOutputDir: File): LlmClient? = null
}
