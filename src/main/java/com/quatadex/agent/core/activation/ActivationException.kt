/*
 * Exception type for activation failures; the message is required and the cause is optional.
 */
package com.quatadex.agent.core.activation

class ActivationException(
    override val message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
