/*
 * Supplies the current QuotaSnapshot through a suspend call, so implementations may block on I/O.
 */
package com.quatadex.agent.core.activation

interface QuotaStatusProvider {
    suspend fun getQuotaSnapshot(): QuotaSnapshot
}
