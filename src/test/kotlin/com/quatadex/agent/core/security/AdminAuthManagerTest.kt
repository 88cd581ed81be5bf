/*
 * Checks admin password setup, lockout and change through AdminAuthManager from Koin. Clock is
 * bound to a mutable field, so the tests move time by assigning it. The lockout test walks through
 * five failures, a lock that counts down, and the end of the lock at its exact expiry.
 */
package com.quatadex.agent.core.security

import android.app.Application
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.common.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdminAuthManagerTest {
    /**
     * The Clock reads this field on every call, so changing it moves time for the manager.
     */
    private var now = 1_000_000L

    @get:Rule
    val koin = CoreKoinRule(module { single<Clock> { Clock { now } } })

    @Test
    fun fiveWrongPasswordsLockForTenMinutesThenTheRightOnePasses() = runBlocking {
        val auth = koin.get<AdminAuthManager>()
        // Before setup, any password gives NotConfigured.
        assertEquals(AdminVerifyResult.NotConfigured, auth.verifyPassword("x"))
        assertEquals(AdminSetupResult.Success, auth.setupPassword("owner-pw"))
        // Setup succeeds only once.
        assertEquals(AdminSetupResult.AlreadyConfigured, auth.setupPassword("other"))

        // The first failure leaves 4 attempts, so the fifth failure locks.
        assertEquals(AdminVerifyResult.InvalidPassword(remainingAttempts = 4), auth.verifyPassword("bad"))
        repeat(3) { auth.verifyPassword("bad") }
        val lockedUntil = now + AdminAuthManager.LOCKOUT_DURATION_MILLIS
        // The fifth failure locks for the full 10 minutes (600,000 ms) from now.
        assertEquals(AdminVerifyResult.Locked(10 * 60 * 1000L, lockedUntil), auth.verifyPassword("bad"))

        now += 60_000L
        // A minute later even the right password is refused, with 9 minutes left and the same end
        // time.
        assertEquals(AdminVerifyResult.Locked(9 * 60 * 1000L, lockedUntil), auth.verifyPassword("owner-pw"))

        // At exactly lockedUntil the lock no longer applies, and the success resets the failure
        // count to 0.
        now = lockedUntil
        assertEquals(AdminVerifyResult.Success, auth.verifyPassword("owner-pw"))
        assertEquals(0, auth.observeState().first().failedAttempts)
    }

    @Test
    fun changingThePasswordNeedsTheCurrentOne() = runBlocking {
        val auth = koin.get<AdminAuthManager>()
        auth.setupPassword("first")
        // A wrong current password fails like a verify would, leaving 4 attempts.
        assertEquals(
            AdminChangePasswordResult.AuthFailed(AdminVerifyResult.InvalidPassword(4)),
            auth.changePassword("wrong", "second"),
        )
        // With the right current password, the new password takes over.
        assertEquals(AdminChangePasswordResult.Success, auth.changePassword("first", "second"))
        assertEquals(AdminVerifyResult.Success, auth.verifyPassword("second"))
    }
}
