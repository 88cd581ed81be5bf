package com.quatadex.agent.core.security

/**
 * The stored admin password state: a null hash means no password is set, and a lock time of 0
 * means not locked.
 */
data class AdminAuthRecord(
    val passwordHash: String?,
    val failedAttempts: Int,
    val lockedUntilMillis: Long,
)
