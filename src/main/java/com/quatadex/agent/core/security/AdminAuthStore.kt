package com.quatadex.agent.core.security

import kotlinx.coroutines.flow.Flow

/**
 * Storage of the admin password record; [update] reads, transforms and writes it in one step.
 */
interface AdminAuthStore {
    val recordFlow: Flow<AdminAuthRecord>

    suspend fun read(): AdminAuthRecord

    suspend fun update(transform: (AdminAuthRecord) -> AdminAuthRecord): AdminAuthRecord
}
