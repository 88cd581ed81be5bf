/*
 * Holds one activation's state as a serializable value; every field has a default, so fields
 * missing from decoded input yield an UNCONFIGURED activation.
 */
package com.quatadex.agent.core.activation

import kotlinx.serialization.Serializable

@Serializable
data class ActivationMetadata(
    val mode: ActivationMode = ActivationMode.UNCONFIGURED,
    val codeId: String = "",
    val planLabel: String = "",
    val quotaHint: String = "",
    val activatedAtMillis: Long = 0L,
    val expiresAtMillis: Long? = null,
    val dashboardUrl: String? = null,
    val accountEndpoint: String? = null,
)
