/*
 * Tracks daily Stage 2 vision-image and token usage through UsageDailyDao and turns it into
 * allow-or-exceed decisions. Every read and write is keyed by a local-date string built from the
 * injected clock and zone, so totals start fresh when the local date changes. The check methods
 * read today's totals through getTodayUsage, and the require methods turn an Exceeded decision
 * into a thrown AppError.Budget. Recording vision usage writes both the vision row and the token
 * row, so the token limit counts tokens from vision and non-vision calls alike.
 */
package com.quatadex.agent.inbox

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.settings.AppSettings
import com.quatadex.agent.data.db.dao.UsageDailyDao
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Stage 2 每日视觉识别与 Token 预算管理。
 *
 * 按本地日期记录的用量 kind:
 *   - kind = "stage2_vision": daily image count + tokens used
 *   - kind = "stage2_tokens": daily token count
 *
 * 检查：
 * - 是否还有预算可用（[checkCanConsumeVision] / [checkCanConsumeTokens]）
 * - 超预算时 [requireVisionAndTokens] / [requireTokens] 抛出 [AppError.Budget]，次日 00:00 重置
 *
 * UI 可通过 [observeTodayUsage] 订阅今日用量。
 */
class BudgetGuard(
    private val usageDailyDao: UsageDailyDao,
    private val clock: Clock = SystemWallClock,
    private val zoneId: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * Formats the instant's local date in zoneId. This string is the row key for every DAO read
     * and write, so the same instant can fall on different days under different zones.
     */
    fun currentDateString(nowMillis: Long = clock.nowMillis()): String =
        Instant.ofEpochMilli(nowMillis).atZone(zoneId).toLocalDate().format(DATE_FORMATTER)

    /** 下一个本地时区 00:00 的 epoch ms。 */
    fun nextMidnightMillis(nowMillis: Long = clock.nowMillis()): Long {
        val tomorrow = Instant.ofEpochMilli(nowMillis)
            .atZone(zoneId)
            .toLocalDate()
            .plusDays(1)
        // atStartOfDay with a zone returns the first valid instant of the day, even when a
        // daylight-saving gap skips midnight.
        return tomorrow.atStartOfDay(zoneId).toInstant().toEpochMilli()
    }

    suspend fun getTodayUsage(): Stage2BudgetUsage {
        val today = currentDateString()
        // A missing row counts as zero, so a new day starts with nothing used. Images come from
        // the vision row's count, but tokens come from the separate tokens row.
        val visionImages = usageDailyDao.get(today, KIND_STAGE2_VISION)?.count ?: 0
        val tokensUsed = usageDailyDao.get(today, KIND_STAGE2_TOKENS)?.tokens ?: 0L
        return Stage2BudgetUsage(
            date = today,
            visionImagesUsed = visionImages,
            tokensUsed = tokensUsed,
        )
    }

    /** UI 订阅今日用量；日期在调用时确定。 */
    fun observeTodayUsage(): Flow<Stage2BudgetUsage> {
        val today = currentDateString()
        // Emits again whenever the DAO flow for that date emits. The first row of each kind is
        // used, and a missing kind defaults to zero.
        return usageDailyDao.observeByDate(today).map { rows ->
            val images = rows.firstOrNull { it.kind == KIND_STAGE2_VISION }?.count ?: 0
            val tokens = rows.firstOrNull { it.kind == KIND_STAGE2_TOKENS }?.tokens ?: 0L
            Stage2BudgetUsage(
                date = today,
                visionImagesUsed = images,
                tokensUsed = tokens,
            )
        }
    }

    /**
     * 先检查 Token 预算，再检查今日视觉图像额度是否足够本次所需张数。
     */
    suspend fun checkCanConsumeVision(
        imagesNeeded: Int,
        settings: AppSettings,
    ): BudgetDecision {
        val usage = getTodayUsage()
        // The token limit is checked first, so when both limits are hit the token reason is
        // returned.
        val tokenDecision = evaluateTokenLimit(usage.tokensUsed, settings)
        return when (tokenDecision) {
            is BudgetDecision.Exceeded -> tokenDecision
            else -> {
                // A negative setting is clamped to 0, which blocks any positive request.
                val limit = settings.stage2DailyVisionImageLimit.coerceAtLeast(0)
                // Zero or negative imagesNeeded always passes. With 18 used and a limit of 20,
                // needing 3 gives 21 > 20, which is Exceeded. Needing 2 reaches exactly 20, which
                // is allowed.
                if (imagesNeeded > 0 && usage.visionImagesUsed + imagesNeeded > limit) {
                    BudgetDecision.Exceeded(
                        reason = "今日 Stage 2 视觉识别额度已满" +
                            "（已用 ${usage.visionImagesUsed}/$limit 张，本次需 $imagesNeeded 张），" +
                            "次日 00:00 自动重置",
                        nextResetAtMillis = nextMidnightMillis(),
                    )
                } else {
                    BudgetDecision.Allowed
                }
            }
        }
    }

    suspend fun checkCanConsumeTokens(settings: AppSettings): BudgetDecision {
        val usage = getTodayUsage()
        return evaluateTokenLimit(usage.tokensUsed, settings)
    }

    /** 超预算抛出 [AppError.Budget]。 */
    @Throws(AppError.Budget::class)
    suspend fun requireVisionAndTokens(imagesNeeded: Int, settings: AppSettings) {
        when (val decision = checkCanConsumeVision(imagesNeeded, settings)) {
            BudgetDecision.Allowed -> Unit
            is BudgetDecision.Exceeded -> throw AppError.Budget(decision.reason)
        }
    }

    /**
     * Same as requireVisionAndTokens, but only the token limit applies.
     */
    suspend fun requireTokens(settings: AppSettings) {
        when (val decision = checkCanConsumeTokens(settings)) {
            BudgetDecision.Allowed -> Unit
            is BudgetDecision.Exceeded -> throw AppError.Budget(decision.reason)
        }
    }

    suspend fun recordVisionUsage(imageCount: Int, tokens: Long) {
        val today = currentDateString()
        // Negative inputs are clamped to 0. The vision row is written only when at least one value
        // is positive.
        val safeImages = imageCount.coerceAtLeast(0)
        val safeTokens = tokens.coerceAtLeast(0)
        if (safeImages > 0 || safeTokens > 0) {
            usageDailyDao.addUsage(today, KIND_STAGE2_VISION, safeImages, safeTokens)
        }
        // Token 累计单独写入 stage2_tokens kind
        recordTokenUsage(safeTokens)
    }

    suspend fun recordTokenUsage(tokens: Long) {
        val today = currentDateString()
        // Each call adds 1 to this row's count, even when tokens is 0, so count tracks calls while
        // tokens sums the clamped amounts.
        usageDailyDao.addUsage(today, KIND_STAGE2_TOKENS, 1, tokens.coerceAtLeast(0))
    }

    private fun evaluateTokenLimit(
        tokensUsed: Long,
        settings: AppSettings,
    ): BudgetDecision {
        val limit = settings.stage2DailyTokenLimit.coerceAtLeast(0)
        // Uses >=, so reaching the limit exactly already blocks. For example, 1000 used against a
        // limit of 1000 is Exceeded, and a limit of 0 blocks every call. Only tokens already used
        // are compared, not the cost of the coming call.
        return if (tokensUsed >= limit) {
            BudgetDecision.Exceeded(
                reason = "今日 Stage 2 Token 预算已达上限" +
                    "（已用 $tokensUsed/$limit tokens），次日 00:00 自动重置",
                nextResetAtMillis = nextMidnightMillis(),
            )
        } else {
            BudgetDecision.Allowed
        }
    }

    companion object {
        /**
         * These are the kind keys stored in the DAO rows. Rows saved under a different value would
         * not be read.
         */
        const val KIND_STAGE2_VISION = "stage2_vision"
        const val KIND_STAGE2_TOKENS = "stage2_tokens"
        /**
         * ISO_LOCAL_DATE yields the year-month-day key shared by all usage rows.
         */
        private val DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE
    }
}
