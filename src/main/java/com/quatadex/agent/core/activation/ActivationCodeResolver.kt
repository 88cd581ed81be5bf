package com.quatadex.agent.core.activation

/**
 * ActivationManager tries implementations in list order; the first whose canHandle returns true
 * handles both resolve and requiresPin.
 */
interface ActivationCodeResolver {
    fun canHandle(rawInput: String): Boolean

    suspend fun resolve(
        rawInput: String,
        pin: String? = null,
    ): ActivationPayload

    /**
     * 当前 [rawInput] 是否**需要**口令才能解出 [ActivationPayload]。
     *
     * 默认 `false`。由 [ActivationManager.requiresPin] 对首个能处理该输入的解析器调用。
     */
    fun requiresPin(rawInput: String): Boolean = false
}
