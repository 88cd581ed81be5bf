/*
 * Immutable activation and quota state; every field has a default, so QuotaSnapshot() yields an
 * UNCONFIGURED state with no expiry or online data.
 */
package com.quatadex.agent.core.activation

data class QuotaSnapshot(
    val mode: ActivationMode = ActivationMode.UNCONFIGURED,
    val planLabel: String = "",
    val quotaHint: String = "",
    val activatedAtMillis: Long = 0L,
    val expiresAtMillis: Long? = null,
    val onlineBalanceText: String? = null,
    val rechargeUrl: String? = null,
    val supportsOnlineRefresh: Boolean = false,
)
