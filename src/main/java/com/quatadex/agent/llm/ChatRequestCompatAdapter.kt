/*
 * Keeps per-route compatibility flags and uses them to strip request parameters a route rejects.
 * getFlags returns a stored override for the route, or else flags built from the route's own
 * settings. recordRecoverable400 learns from a 400 error's text and stores narrowed flags.
 * applyFlags then removes temperature, usage reporting and reasoning effort from a request copy.
 * resetAll drops every override, so all routes fall back to their defaults.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.settings.ChatModelRoute
import com.quatadex.agent.llm.dto.ChatRequest
import java.util.concurrent.ConcurrentHashMap

/**
 * Adapts [ChatRequest] parameters per model route capabilities.
 * Auto-turns off reasoning effort / stream usage / temperature support and switches
 * the token field when upstream returns 400.
 */
class ChatRequestCompatAdapter {
    /**
     * A route gets an entry only after updateCapabilityFlags or a changing recordRecoverable400.
     */
    private val flagsByRoute = ConcurrentHashMap<String, RouteCompatFlags>()

    /**
     * Only the channel id is lowercased, so " OpenAI" and "openai" share a key, but model ids
     * differ by case.
     */
    fun routeKey(channelId: String, modelId: String): String {
        return "${channelId.trim().lowercase()}::${modelId.trim()}"
    }

    fun getFlags(route: ChatModelRoute): RouteCompatFlags {
        val key = routeKey(route.channelId, route.modelId)
        return flagsByRoute[key] ?: RouteCompatFlags(
            supportsReasoningEffort = route.supportsReasoningEffort,
            supportsStreamUsage = route.supportsStreamUsage,
            preferMaxCompletionTokens = route.preferMaxCompletionTokens,
            allowTemperature = route.allowTemperature,
            supportsVision = route.supportsVision,
            supportsTools = route.supportsTools,
        )
    }

    /**
     * 仅更新能力位（vision/tools/streamUsage），不动 reasoningEffort 等其余字段
     */
    fun updateCapabilityFlags(
        route: ChatModelRoute,
        supportsVision: Boolean? = null,
        supportsTools: Boolean? = null,
        supportsStreamUsage: Boolean? = null,
    ) {
        val key = routeKey(route.channelId, route.modelId)
        // compute makes this read-modify-write atomic per key; a null argument keeps the current
        // value, and a route with no stored entry starts from its own defaults.
        flagsByRoute.compute(key) { _, prev ->
            val base = prev ?: getFlags(route)
            base.copy(
                supportsVision = supportsVision ?: base.supportsVision,
                supportsTools = supportsTools ?: base.supportsTools,
                supportsStreamUsage = supportsStreamUsage ?: base.supportsStreamUsage,
            )
        }
    }

    /**
     * includeUsage survives only when both the request asks for it and the flags allow it; other
     * request fields are copied unchanged.
     */
    fun applyFlags(request: ChatRequest, flags: RouteCompatFlags): ChatRequest {
        return request.copy(
            temperature = if (flags.allowTemperature) request.temperature else null,
            includeUsage = request.includeUsage && flags.supportsStreamUsage,
            reasoningEffort = if (flags.supportsReasoningEffort) request.reasoningEffort else null,
        )
    }

    fun resetAll() {
        flagsByRoute.clear()
    }

    /**
     * Returns true only if at least one flag flipped. Every rule moves a flag in one direction, so
     * the same message recorded twice returns false the second time.
     */
    fun recordRecoverable400(route: ChatModelRoute, errorMessage: String): Boolean {
        val lower = errorMessage.lowercase()
        val key = routeKey(route.channelId, route.modelId)
        var changed = false
        flagsByRoute.compute(key) { _, prev ->
            val current = prev ?: getFlags(route)
            var next = current

            // Rules use substring matches on the lowercased message, and one message can trigger
            // several. For example, "Unsupported parameter: 'max_tokens', use
            // 'max_completion_tokens'" sets preferMaxCompletionTokens.
            if (next.supportsReasoningEffort && lower.contains("reasoning_effort")) {
                next = next.copy(supportsReasoningEffort = false)
            }
            if (next.supportsStreamUsage && lower.contains("stream_options")) {
                next = next.copy(supportsStreamUsage = false)
            }
            if (!next.preferMaxCompletionTokens &&
                lower.contains("max_tokens") &&
                (lower.contains("max_completion_tokens") || lower.contains("unsupported parameter"))
            ) {
                next = next.copy(preferMaxCompletionTokens = true)
            }
            if (next.allowTemperature && lower.contains("temperature")) {
                next = next.copy(allowTemperature = false)
            }

            // When nothing flipped, the lambda returns prev, so the entry stays as it was. If no
            // entry existed, none is created.
            if (next != current) {
                changed = true
                next
            } else {
                prev
            }
        }
        return changed
    }
}
