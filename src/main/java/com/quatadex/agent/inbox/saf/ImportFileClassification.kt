/*
 * Sorts an import candidate into supported, with its message type and normalized extension, or
 * unsupported with a reason.
 */
package com.quatadex.agent.inbox.saf

internal sealed interface ImportFileClassification {
    data class Supported(
        val msgType: String,
        val normalizedExtension: String,
        val isPdf: Boolean = false,
    ) : ImportFileClassification

    data class Unsupported(
        val reason: String,
    ) : ImportFileClassification
}
