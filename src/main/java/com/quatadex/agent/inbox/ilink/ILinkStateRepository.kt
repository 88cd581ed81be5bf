/*
 * Keeps the stored link state row and the bot token, base URL and binding id in the secret store
 * in step, guarded by one mutex and a generation counter. saveBoundSession, markSessionExpired and
 * unbind change the binding under the lock and raise the generation. A poller first takes a lease
 * from pollLease, which captures state, token and generation together. It later passes the
 * response to handlePollResult, which commits only if the generation still matches; otherwise it
 * returns an empty success carrying the stored sync buffer.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.core.security.SecretStore
import com.quatadex.agent.data.db.dao.ILinkStateDao
import com.quatadex.agent.data.db.entity.ILinkStateEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ILinkStateRepository(
    private val iLinkStateDao: ILinkStateDao,
    private val secretStore: SecretStore,
) {
    /**
     * A kotlinx Mutex is not reentrant, so code already holding this lock must not call pollLease,
     * ifCurrent, markSessionExpired, unbind or saveBoundSession.
     */
    private val bindingLock = Mutex()

    // Bumped on every binding change so stale poll results can be discarded.
    internal val generation = MutableStateFlow(0L)

    /**
     * Reading state, token and generation under the binding lock means a lease never mixes values
     * from two different bindings.
     */
    internal suspend fun pollLease(): ILinkPollLease = bindingLock.withLock {
        ILinkPollLease(
            state = getState(),
            token = getBotToken(),
            generation = generation.value,
        )
    }

    /**
     * Falls back to "legacy" when no binding id has been stored yet, for example before
     * saveBoundSession has ever run.
     */
    internal fun bindingId(): String = secretStore.get(BINDING_ID) ?: "legacy"

    // Runs the action under the binding lock, unless the binding generation has moved on.
    internal suspend fun <T> ifCurrent(expected: Long?, action: suspend () -> T): T? =
        bindingLock.withLock {
            // A null expected value skips the check. With expected 3 and a current generation of
            // 4, the action does not run and the result is null.
            if (expected != null && generation.value != expected) {
                return@withLock null
            }
            action()
        }

    fun observeState(): Flow<ILinkStateSnapshot> = iLinkStateDao.observe().map { it.toSnapshot() }

    suspend fun getState(): ILinkStateSnapshot = iLinkStateDao.get().toSnapshot()

    /**
     * A token that is whitespace only counts as absent.
     */
    fun getBotToken(): String? = secretStore.get("ilink_bot_token")?.trim()?.takeIf { it.isNotEmpty() }

    fun getApiBaseUrl(): String {
        return secretStore.get(KEY_ILINK_API_BASE_URL)?.trim()?.takeIf { it.isNotEmpty() }
            ?: "https://ilinkai.weixin.qq.com"
    }

    suspend fun saveBoundSession(
        botToken: String,
        baseUrl: String? = null,
        resetSyncBuf: Boolean = true,
    ): Unit = bindingLock.withLock {
        require(botToken.isNotBlank()) { "bot_token 不能为空" }
        // Raising the generation first makes any lease taken earlier stale, so its poll results
        // are later discarded.
        generation.value += 1
        // This row is read before being overwritten so the sync buffer and lastPollOkAt can be
        // carried over when resetSyncBuf is false.
        val existing = iLinkStateDao.get()
        iLinkStateDao.upsert(
            ILinkStateEntity(
                sessionState = "unbound",
            ),
        )
        secretStore.put(BINDING_ID, UUID.randomUUID().toString())
        secretStore.put("ilink_bot_token", botToken.trim())
        val trimmedBaseUrl = baseUrl?.trim()?.takeIf { it.isNotEmpty() }
        // A missing or blank base URL removes any stored override, so getApiBaseUrl falls back to
        // its default.
        if (trimmedBaseUrl != null) {
            secretStore.put(KEY_ILINK_API_BASE_URL, trimmedBaseUrl)
        } else {
            secretStore.remove(KEY_ILINK_API_BASE_URL)
        }
        iLinkStateDao.upsert(
            ILinkStateEntity(
                id = 1,
                getUpdatesBuf = when {
                    resetSyncBuf -> ""
                    else -> existing?.getUpdatesBuf ?: ""
                },
                sessionState = "ok",
                lastPollOkAt = if (resetSyncBuf || existing == null) null else existing.lastPollOkAt,
            ),
        )
    }

    suspend fun handlePollResult(
        response: ILinkGetUpdatesResponse,
        items: List<InboxItemEntity>,
        nowMillis: Long,
    ): ILinkPollCommitResult {
        // markSessionExpired returns false when the binding has already moved on, so the response
        // is treated as superseded. The errcode falls back to ret, then to -14.
        if (response.isStaleToken) {
            val marked = markSessionExpired(response.bindingGeneration)
            if (!marked) return supersededResult()
            return ILinkPollCommitResult.SessionExpired(
                errcode = response.errcode ?: response.ret ?: -14,
                errmsg = response.errmsg,
            )
        }
        // API errors leave stored state and the generation untouched.
        if (response.isError) {
            return ILinkPollCommitResult.ApiError(
                ret = response.ret,
                errcode = response.errcode,
                errmsg = response.errmsg,
            )
        }
        // A client timeout commits nothing and reports the stored buffer.
        if (response.isClientTimeout) return supersededResult()

        return ifCurrent(response.bindingGeneration) {
            val existing = iLinkStateDao.get()
            // An empty or missing buffer in the response keeps the previous one, so the sync
            // position is not reset to empty.
            val updatesBuf = response.getUpdatesBuf
                ?.takeIf { it.isNotEmpty() }
                ?: existing?.getUpdatesBuf
                ?: ""
            // The items and the state row are written by a single DAO call, and the ids it returns
            // are passed through in Success.
            val persisted = iLinkStateDao.commitPollBatch(
                items = items,
                state = ILinkStateEntity(
                    id = 1,
                    getUpdatesBuf = updatesBuf,
                    sessionState = "ok",
                    lastPollOkAt = nowMillis,
                ),
            )
            ILinkPollCommitResult.Success(insertedRowIds = persisted, nextSyncBuf = updatesBuf)
        } ?: supersededResult()
    }

    /**
     * nextSyncBuf is whatever is stored, or empty when no row exists.
     */
    internal suspend fun supersededResult(): ILinkPollCommitResult.Success {
        val state = iLinkStateDao.get()
        return ILinkPollCommitResult.Success(
            insertedRowIds = emptyList(),
            nextSyncBuf = state?.getUpdatesBuf ?: "",
        )
    }

    suspend fun markSessionExpired(expected: Long? = null): Boolean = bindingLock.withLock {
        if (expected != null && generation.value != expected) return@withLock false
        generation.value += 1
        // Clearing the token makes hasBotToken false in snapshots. The buffer is emptied, but
        // lastPollOkAt is kept.
        secretStore.remove("ilink_bot_token")
        val existing = iLinkStateDao.get()
        iLinkStateDao.upsert(
            ILinkStateEntity(
                id = 1,
                getUpdatesBuf = "",
                sessionState = "expired",
                lastPollOkAt = existing?.lastPollOkAt,
            ),
        )
        true
    }

    /**
     * Unlike markSessionExpired, this also drops the base URL override and lastPollOkAt. The
     * binding id stays stored.
     */
    suspend fun unbind(expected: Long? = null): Boolean = bindingLock.withLock {
        if (expected != null && generation.value != expected) return@withLock false
        generation.value += 1
        secretStore.remove("ilink_bot_token")
        secretStore.remove(KEY_ILINK_API_BASE_URL)
        iLinkStateDao.upsert(
            ILinkStateEntity(
                id = 1,
                getUpdatesBuf = "",
                sessionState = "unbound",
                lastPollOkAt = null,
            ),
        )
        true
    }

    /**
     * runCatching turns secret-store failures into "no token" and the default URL, so the observed
     * flow keeps emitting.
     */
    private fun ILinkStateEntity?.toSnapshot() = ILinkStateSnapshot(
        hasBotToken = runCatching { getBotToken() != null }.getOrDefault(false),
        getUpdatesBuf = this?.getUpdatesBuf ?: "",
        sessionState = this?.sessionState ?: "unbound",
        lastPollOkAt = this?.lastPollOkAt,
        apiBaseUrl = runCatching { getApiBaseUrl() }.getOrDefault("https://ilinkai.weixin.qq.com"),
    )

    companion object {
        private const val KEY_ILINK_API_BASE_URL = "ilink_api_base_url"
        private const val BINDING_ID = "ilink_binding_id"
    }
}
