/*
 * Adapts the offline codec to the activation resolver interface, passing every check and decode
 * straight to the codec, which callers may replace.
 */
package com.quatadex.agent.core.activation

/** Resolves offline activation codes through [OfflineActivationCodec]. */
class OfflineActivationCodeResolver(
    private val codec: OfflineActivationCodec = OfflineActivationCodec(),
) : ActivationCodeResolver {
    override fun canHandle(rawInput: String): Boolean = codec.canDecode(rawInput)

    override fun requiresPin(rawInput: String): Boolean = codec.requiresPin(rawInput)

    override suspend fun resolve(rawInput: String, pin: String?): ActivationPayload = codec.decode(rawInput, pin)
}
