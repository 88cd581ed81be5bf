/*
 * Holds a get-updates reply and classifies it; a -14 in either ret or errcode marks a stale token,
 * which isError also reports.
 */
package com.quatadex.agent.inbox.ilink

data class ILinkGetUpdatesResponse(
    val ret: Int? = null,
    val errcode: Int? = null,
    val errmsg: String? = null,
    val msgs: List<ILinkInboundEnvelope> = emptyList(),
    val getUpdatesBuf: String? = null,
    val longPollingTimeoutMs: Long? = null,
    val isClientTimeout: Boolean = false,
    val bindingGeneration: Long? = null
) {
    val isStaleToken: Boolean
        get() = errcode == -14 || ret == -14

    /**
     * Null and zero both count as success.
     */
    val isError: Boolean
        get() = (ret != null && ret != 0) || (errcode != null && errcode != 0)
}
