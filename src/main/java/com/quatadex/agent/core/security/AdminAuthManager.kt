/*
 * Guards a single admin password: it stores a hash through AdminAuthStore, checks attempts against
 * it and locks verification for a fixed window after repeated failures. Methods that read the
 * record and then update it run under one Mutex, so concurrent calls cannot interleave their
 * updates, while observeState and the plain getters read without locking. Lock time is derived
 * from the injected Clock as lockedUntilMillis minus now, clamped at zero. Setting, changing,
 * resetting or applying a password always writes a fresh record with zero failures and no lock.
 */
package com.quatadex.agent.core.security

import com.quatadex.agent.core.common.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AdminAuthManager(
    private val store: AdminAuthStore,
    private val passwordHasher: PasswordHasher,
    private val clock: Clock
) {
    /**
     * The Mutex is not reentrant, so a method that already holds it calls verifyWithoutMutex
     * rather than verifyPassword.
     */
    private val mutex = Mutex()

    fun observeState(): Flow<AdminAuthState> = store
        .recordFlow
        .map { record ->
            val now = clock.nowMillis()
            // The result is clamped at zero, so a past deadline reads as unlocked: with
            // lockedUntil 1000 and now 1500, -500 becomes 0.
            val remaining = (record.lockedUntilMillis - now).coerceAtLeast(0L)
            AdminAuthState(
                isConfigured = !record.passwordHash.isNullOrBlank(),
                // An expired lockout no longer counts the earlier failures.
                failedAttempts =
                    if (record.lockedUntilMillis > 0L && remaining == 0L) 0 else record.failedAttempts,
                isLocked = remaining > 0L,
                lockoutRemainingMillis = remaining
            )
        }

    suspend fun isPasswordSet(): Boolean {
        val hash = store.read().passwordHash
        return !hash.isNullOrBlank()
    }

    suspend fun getLockoutRemainingMillis(): Long {
        val record = store.read()
        val now = clock.nowMillis()
        return (record.lockedUntilMillis - now).coerceAtLeast(0L)
    }

    suspend fun setupPassword(newPassword: String): AdminSetupResult {
        // A blank password is rejected before the lock is taken, so the store is never touched.
        if (newPassword.isBlank()) return AdminSetupResult.BlankPassword

        mutex.withLock {
            val current = store.read()
            // Setup succeeds only once; after that a new password has to go through
            // changePassword, resetPassword or applyPasswordHash.
            if (!current.passwordHash.isNullOrBlank()) return AdminSetupResult.AlreadyConfigured

            val encoded = passwordHasher.hash(newPassword)
            store.update { AdminAuthRecord(encoded, 0, 0L) }
            return AdminSetupResult.Success
        }
    }

    suspend fun verifyPassword(password: String): AdminVerifyResult {
        mutex.withLock {
            return verifyWithoutMutex(password)
        }
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): AdminChangePasswordResult {
        if (newPassword.isBlank()) return AdminChangePasswordResult.BlankNewPassword

        mutex.withLock {
            // Verifying under the same lock stops another caller from replacing the hash between
            // the check and the update, and a wrong current password still counts toward the
            // lockout.
            when (val verifyResult = verifyWithoutMutex(currentPassword)) {
                AdminVerifyResult.Success -> {
                    val encoded = passwordHasher.hash(newPassword)
                    store.update { AdminAuthRecord(encoded, 0, 0L) }
                    return AdminChangePasswordResult.Success
                }

                else -> return AdminChangePasswordResult.AuthFailed(verifyResult)
            }
        }
    }

    /**
     * Passing null writes a null hash, so the manager becomes unconfigured and verification then
     * returns NotConfigured.
     */
    suspend fun resetPassword(newPassword: String? = null) {
        if (newPassword != null) {
            require(newPassword.isNotBlank()) { "新管理员密码不能为空白" }
        }
        mutex.withLock {
            val encoded = newPassword?.let(passwordHasher::hash)
            store.update { AdminAuthRecord(encoded, 0, 0L) }
        }
    }

    suspend fun applyPasswordHash(encodedHash: String) {
        // A malformed hash throws IllegalArgumentException before the lock is taken, so the stored
        // record stays unchanged.
        require(passwordHasher.isValidEncodedHash(encodedHash)) { "管理员密码哈希格式无效" }

        mutex.withLock {
            store.update { AdminAuthRecord(encodedHash, 0, 0L) }
        }
    }

    /**
     * The caller must hold the mutex, because this method reads the record and then writes it
     * back.
     */
    private suspend fun verifyWithoutMutex(password: String): AdminVerifyResult {
        val record = store.read()
        val hash = record.passwordHash
        if (hash.isNullOrBlank()) return AdminVerifyResult.NotConfigured

        val now = clock.nowMillis()
        val remainingLockMillis = (record.lockedUntilMillis - now).coerceAtLeast(0L)
        if (remainingLockMillis > 0L) {
            return AdminVerifyResult.Locked(remainingLockMillis, record.lockedUntilMillis)
        }

        // An expired lockout starts a fresh attempt count.
        val currentAttempts = if (record.lockedUntilMillis > 0L) 0 else record.failedAttempts

        if (passwordHasher.verify(password, hash)) {
            store.update { it.copy(failedAttempts = 0, lockedUntilMillis = 0L) }
            return AdminVerifyResult.Success
        }

        val nextFailed = currentAttempts + 1
        // With four earlier failures and no lock, a wrong password gives nextFailed 5, which
        // reaches the limit and locks until now plus 600000 ms.
        if (nextFailed >= MAX_FAILED_ATTEMPTS) {
            val lockedUntil = now + LOCKOUT_DURATION_MILLIS
            store.update { it.copy(failedAttempts = nextFailed, lockedUntilMillis = lockedUntil) }
            return AdminVerifyResult.Locked(LOCKOUT_DURATION_MILLIS, lockedUntil)
        }

        store.update { it.copy(failedAttempts = nextFailed, lockedUntilMillis = 0L) }
        // The first wrong password gives nextFailed 1, which leaves 4 remaining attempts.
        return AdminVerifyResult.InvalidPassword(remainingAttempts = MAX_FAILED_ATTEMPTS - nextFailed)
    }

    companion object {
        const val MAX_FAILED_ATTEMPTS = 5
        const val LOCKOUT_DURATION_MILLIS = 10 * 60 * 1000L
    }
}
