/*
 * Turns failed relay or provider calls into AppError values of kind Auth, Transient, Content or
 * Cancelled, each carrying a Chinese user message. classifyHttpStatus and classifyErrorBody both
 * run extractErrorDetails on the body first. They join its message, code and type with the raw
 * body into one lowercase haystack and match it against the billing and auth keyword lists.
 * compatibilityHint appends any known parameter names found in that haystack. classifyErrorBody
 * hands off to classifyHttpStatus when the body carries a numeric 4xx or 5xx code, and
 * classifyThrowable covers exceptions that never produced a response.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Maps HTTP status codes from relay / provider APIs to stable [AppError] values.
 */
object HttpErrorClassifier {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Classifies a bad HTTP response. Inspects status first, then JSON error body for insufficient balance signals.
     *
     * @param statusCode HTTP status from the relay (or upstream).
     * @param responseBody Raw response body, may be null if unavailable.
     * @param retryAfterSeconds Optional retry delay in seconds, shown in the message for 429.
     */
    fun classifyHttpStatus(
        statusCode: Int,
        responseBody: String? = null,
        retryAfterSeconds: Long? = null
    ): AppError {
        val details = extractErrorDetails(responseBody)
        val code = details.code.orEmpty()
        val haystack = listOf(details.message.orEmpty(), code, details.type.orEmpty(), responseBody.orEmpty())
            .joinToString(" ")
            .lowercase()
        // For example, a body that mentions temperature and reasoning_effort gives the suffix
        // "：reasoning_effort, temperature", in list order rather than body order. With no match,
        // the suffix is empty.
        val hint = compatibilityHint(haystack)

        // Branch order decides the result. 401/403/402 win outright, and then body keywords
        // override the status, so a 429 or 500 whose body says insufficient_quota becomes Auth
        // instead of Transient. Codes outside 400..599 that reach the end, such as 302, are
        // treated as Transient.
        return when {
            statusCode == 401 || statusCode == 403 ->
                AppError.Auth("API Key 无效或无访问权限（HTTP $statusCode）$hint")
            statusCode == 402 -> AppError.Auth("中转站余额或配额不足（HTTP $statusCode）$hint")
            billingKeywords.any { haystack.contains(it) } -> AppError.Auth("中转站余额或配额不足（HTTP $statusCode）$hint")
            authCodeKeywords.any { haystack.contains(it) } -> AppError.Auth("API Key 无效或认证失败（HTTP $statusCode）$hint")
            statusCode == 429 -> {
                // With retryAfterSeconds = 30, the message inside the parentheses gains a
                // suggestion to retry after 30s; null leaves the status text alone.
                val suffix = if (retryAfterSeconds != null) "，建议 ${retryAfterSeconds}s 后重试" else ""
                AppError.Transient("请求频率超限（HTTP 429$suffix）$hint")
            }
            statusCode == 408 -> AppError.Transient("请求超时（HTTP 408）$hint")
            statusCode in 500..599 -> AppError.Transient("中转站服务暂时异常（HTTP $statusCode）$hint")
            // These specific codes must come before the general 400..499 branch, or they would get
            // the plain rejection message.
            statusCode == 400 || statusCode == 404 || statusCode == 413 || statusCode == 415 || statusCode == 422 ->
                AppError.Content("请求参数、格式或模型不受支持（HTTP $statusCode）$hint")
            statusCode in 400..499 -> AppError.Content("请求被拒绝（HTTP $statusCode）$hint")
            else -> AppError.Transient("中转站返回异常状态（HTTP $statusCode）$hint")
        }
    }

    /**
     * Classifies an error carried only in a response body, e.g. a JSON error returned with HTTP 200.
     * A numeric 4xx/5xx `code` in the body is classified as that HTTP status.
     */
    fun classifyErrorBody(statusCode: Int = 200, responseBody: String): AppError {
        val details = extractErrorDetails(responseBody)
        // Unlike classifyHttpStatus, absent fields are dropped here instead of joined as empty
        // strings, which changes only the spacing.
        val haystack = listOfNotNull(details.message, details.code, details.type, responseBody).joinToString(" ").lowercase()
        val hint = compatibilityHint(haystack)
        val code = details.code?.toIntOrNull()
        // A body code "429" is handled as HTTP 429 and gives Transient. A code such as
        // "invalid_api_key" or "200" fails this check and falls through to keyword matching. The
        // call passes no retry delay, so no retry suffix appears.
        if (code != null && code in 400..599) {
            return classifyHttpStatus(code, responseBody)
        }
        return when {
            billingKeywords.any { haystack.contains(it) } -> AppError.Auth("中转站余额或配额不足$hint")
            authCodeKeywords.any { haystack.contains(it) } -> AppError.Auth("API Key 无效或认证失败$hint")
            // Rate limiting is detected from text only here, because no status code is available
            // to signal it.
            haystack.contains("rate_limit") || haystack.contains("too many requests") || haystack.contains("overloaded") ->
                AppError.Transient("服务繁忙或触发限流$hint")
            else -> AppError.Content("模型返回错误（HTTP $statusCode）$hint")
        }
    }

    private fun compatibilityHint(haystack: String): String {
        val hints = listOf(
            "reasoning_effort",
            "stream_options",
            "temperature",
            "max_completion_tokens",
            "max_tokens",
            "unsupported parameter",
            "async image tasks are not enabled"
        ).filter { haystack.contains(it) }
        return if (hints.isEmpty()) "" else "：" + hints.joinToString(", ")
    }

    /**
     * Maps non-HTTP failures (timeouts, refused port, cancel) to a stable [AppError].
     */
    fun classifyThrowable(throwable: Throwable): AppError = when (throwable) {
        is AppError -> throwable
        is CancellationException -> AppError.Cancelled("请求已取消")
        is SocketTimeoutException, is InterruptedIOException ->
            AppError.Transient("网络请求超时，请检查网络或中转站连接", throwable)
        is UnknownHostException, is ConnectException ->
            AppError.Transient("无法连接中转站，请检查网络或 Base URL 设置", throwable)
        is IOException -> {
            // The timeout and connection branches above must stay before this one, because those
            // exception types are all IOException subclasses.
            val m = throwable.message
            // Matching is case-insensitive, so a message such as "Canceled" also counts as a
            // cancellation instead of a dropped transfer.
            if (m != null && m.contains("canceled", ignoreCase = true)) {
                AppError.Cancelled("请求已取消", throwable)
            } else {
                AppError.Transient("网络传输中断，请稍后重试", throwable)
            }
        }
        is SerializationException -> AppError.Content("响应格式解析失败")
        else -> AppError.Transient("请求失败，请稍后重试")
    }

    /**
     * Entries match as substrings of the lowercased haystack, and the Chinese entries are
     * unaffected by lowercasing. This list is checked before authCodeKeywords, so billing wins
     * when both appear.
     */
    private val billingKeywords = listOf(
        "insufficient_quota",
        "insufficient_balance",
        "insufficient balance",
        "out of credit",
        "exceeded your current quota",
        "quota exceeded",
        "arrearage",
        "余额不足",
        "额度不足",
        "额度已用完",
        "账户欠费"
    )

    private val authCodeKeywords = listOf(
        "invalid_api_key",
        "authentication_error",
        "unauthorized",
        "invalid_token"
    )

    /** Parsed fields from common OpenAI / third-party error JSON. */
    internal data class ErrorDetails(
        val message: String? = null,
        val type: String? = null,
        val code: String? = null
    )

    /**
     * Three shapes are read: {"error":{message,type,code}}, {"error":"text"}, and a flat object
     * with message/detail/msg, code and type. Invalid JSON, arrays and bare values fall back to
     * the trimmed body as the message. Only the message is cut to 240 characters; type and code
     * are kept whole.
     */
    internal fun extractErrorDetails(rawBody: String?): ErrorDetails {
        val trimmed = rawBody?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            return ErrorDetails()
        }
        // runCatching turns a parse failure into null, so malformed JSON takes the raw-text
        // fallback instead of throwing.
        val tree: JsonElement = runCatching { json.parseToJsonElement(trimmed) }.getOrNull()
            ?: return ErrorDetails(message = trimmed.take(MAX_ERROR_MESSAGE_LENGTH))
        if (tree !is JsonObject) {
            return ErrorDetails(message = trimmed.take(MAX_ERROR_MESSAGE_LENGTH))
        }
        val errPayload = tree["error"]
        if (errPayload is JsonObject) {
            val message = errPayload["message"]?.let { asStringOrNull(it) }
            val type = errPayload["type"]?.let { asStringOrNull(it) }
            val code = errPayload["code"]?.let { asStringOrNull(it) }
            return ErrorDetails(
                message = message?.take(MAX_ERROR_MESSAGE_LENGTH),
                type = type,
                code = code
            )
        }
        if (errPayload is JsonPrimitive) {
            return ErrorDetails(message = errPayload.contentOrNull?.take(MAX_ERROR_MESSAGE_LENGTH))
        }
        // The elvis chain tests only whether a key is present. A "message": null entry therefore
        // stops the chain, and the message stays null even when "detail" holds text.
        val messageProbe = tree["message"] ?: tree["detail"] ?: tree["msg"]
        val message = messageProbe?.let { asStringOrNull(it) }
        // A numeric code such as 429 becomes the string "429" here, which classifyErrorBody can
        // then parse as a status.
        val code = tree["code"]?.let { asStringOrNull(it) }
        val type = tree["type"]?.let { asStringOrNull(it) }
        return if (message != null || code != null || type != null) {
            ErrorDetails(
                message = message?.take(MAX_ERROR_MESSAGE_LENGTH),
                type = type,
                code = code
            )
        } else {
            // An object with none of the probed keys, such as {"status":"fail"}, keeps the whole
            // body text as the message.
            ErrorDetails(message = trimmed.take(MAX_ERROR_MESSAGE_LENGTH))
        }
    }

    /** JSON null and nested JSON yield null; other values map to [JsonPrimitive.contentOrNull]. */
    private fun asStringOrNull(element: JsonElement): String? {
        if (element is JsonNull) {
            return null
        }
        // jsonPrimitive throws for objects and arrays, and runCatching maps that to null.
        return runCatching { element.jsonPrimitive.contentOrNull }.getOrNull()
    }

    private const val MAX_ERROR_MESSAGE_LENGTH = 240
}
