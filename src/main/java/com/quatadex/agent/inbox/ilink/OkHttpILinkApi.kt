/*
 * Calls the iLink bot HTTP endpoints: fetching a login QR code, polling its status, long-polling
 * for updates and sending text messages. Each public method runs on the io dispatcher and builds
 * its URL with buildEndpointUrl. It then sends the request through executePost or
 * executeCallForBody, which suspend on the OkHttp call via awaitCall. Decoding goes through
 * decodeOrContentError, so a bad payload surfaces as AppError.Content. Read and call timeouts
 * become the private TimeoutControlFlowException: pollQrCodeStatus and getUpdates turn it into a
 * "nothing yet" result, while fetchBotQrCode and sendTextMessage let it propagate as an
 * IOException.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.DispatchersProvider
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The random source is only handed to the POST header builder, and a null onProtocolTrace turns
 * all OUT/IN tracing off.
 */
class OkHttpILinkApi(
    private val httpClient: OkHttpClient,
    private val dispatchers: DispatchersProvider,
    private val json: Json = defaultJson,
    private val random: SecureRandom = SecureRandom(),
    private val onProtocolTrace: ((ILinkProtocolTrace) -> Unit)? = null
) : ILinkApi {
    override suspend fun fetchBotQrCode(
        botType: String,
        localTokens: List<String>,
        baseUrl: String
    ): ILinkQrCodeResponse = withContext(dispatchers.io) {
        val url = buildEndpointUrl(baseUrl, "ilink/bot/get_bot_qrcode") {
            addQueryParameter("bot_type", botType)
        }
        // Only the first 10 local tokens are sent; with 12 tokens, the last 2 are dropped.
        val body = json.encodeToString(ILinkQrCodeRequest(localTokenList = localTokens.take(10)))
        // A null token is passed here because the caller has no bot token yet at this stage.
        val headers = ILinkHeaders.buildPostHeaders(null, random = random)
        val responseBody = executePost(
            url = url,
            headers = headers,
            bodyText = body,
            timeoutMs = ILinkProtocol.DEFAULT_API_TIMEOUT_MS,
            endpointLabel = "ilink/bot/get_bot_qrcode"
        )
        // With an empty prefix, the Content error message is just the serializer's own message.
        decodeOrContentError("") {
            json.decodeFromString<ILinkQrCodeResponse>(responseBody)
        }
    }

    override suspend fun pollQrCodeStatus(
        qrcode: String,
        verifyCode: String?,
        baseUrl: String
    ): ILinkQrStatusResponse = withContext(dispatchers.io) {
        try {
            val url = buildEndpointUrl(baseUrl, "ilink/bot/get_qrcode_status") {
                addQueryParameter("qrcode", qrcode)
                // A null or blank code such as " " leaves the verify_code parameter out entirely.
                if (verifyCode.isNullOrBlank().not()) {
                    addQueryParameter("verify_code", verifyCode)
                }
            }
            val request = Request.Builder()
                .url(url)
                .get()
                .apply {
                    ILinkHeaders.buildCommonHeaders().forEach { (name, value) ->
                        header(name, value)
                    }
                }
                .build()
            // newBuilder keeps the shared client's pool and settings but applies the poll timeouts
            // to this client only, leaving httpClient unchanged.
            val pollClient = httpClient.newBuilder()
                .callTimeout(ILinkProtocol.DEFAULT_QR_POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(ILinkProtocol.DEFAULT_QR_POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build()
            val responseBody = executeCallForBody(
                httpClient = pollClient,
                request = request,
                endpointLabel = "ilink/bot/get_qrcode_status"
            )

            val rawResponse = decodeOrContentError("") {
                json.decodeFromString<ILinkQrStatusRawResponse>(responseBody)
            }
            ILinkQrStatusResponse(
                status = ILinkQrStatus.fromWire(rawResponse.status),
                rawStatus = rawResponse.status,
                botToken = rawResponse.botToken,
                ilinkBotId = rawResponse.ilinkBotId,
                baseUrl = rawResponse.baseurl,
                ilinkUserId = rawResponse.ilinkUserId,
                redirectHost = rawResponse.redirectHost
            )
        } catch (e: TimeoutControlFlowException) {
            // A read or call timeout is reported as still waiting, so a polling caller just asks
            // again; every other field keeps its default.
            ILinkQrStatusResponse(
                status = ILinkQrStatus.WAIT,
                rawStatus = ILinkQrStatus.WAIT.wireValue
            )
        }
    }

    override suspend fun getUpdates(
        botToken: String,
        getUpdatesBuf: String,
        timeoutMs: Long,
        baseUrl: String
    ): ILinkGetUpdatesResponse = withContext(dispatchers.io) {
        try {
            val url = buildEndpointUrl(baseUrl, "ilink/bot/getupdates")
            val body = json.encodeToString(
                ILinkGetUpdatesRequest(getUpdatesBuf = getUpdatesBuf)
            )
            val headers = ILinkHeaders.buildPostHeaders(botToken, random = random)
            val responseBody = executePost(
                url = url,
                headers = headers,
                bodyText = body,
                timeoutMs = timeoutMs,
                endpointLabel = "ilink/bot/getupdates"
            )
            // The response is parsed field by field rather than through one serializer so that
            // each message's raw JSON can be kept.
            parseGetUpdatesResponse(
                rawText = responseBody
            )
        } catch (e: TimeoutControlFlowException) {
            // On a client timeout, the cursor the caller passed in is returned with ret 0 and no
            // messages, so the next call resumes from the same position.
            ILinkGetUpdatesResponse(
                ret = 0,
                getUpdatesBuf = getUpdatesBuf,
                msgs = emptyList(),
                isClientTimeout = true
            )
        }
    }

    override suspend fun sendTextMessage(
        botToken: String,
        toUserId: String,
        text: String,
        contextToken: String?,
        clientId: String,
        runId: String?,
        baseUrl: String
    ): ILinkSendMessageResponse = withContext(dispatchers.io) {
        val url = buildEndpointUrl(baseUrl, "ilink/bot/sendmessage")
        // Empty text produces no item, so the message is sent with an empty item list.
        val item = ILinkMessageItem(
            type = ILinkMessageItemType.TEXT,
            textItem = ILinkTextItem(text = text)
        ).takeIf { text.isNotEmpty() }
        val body = json.encodeToString(
            ILinkSendMessageRequest(
                msg = ILinkWeixinMessage(
                    fromUserId = "",
                    toUserId = toUserId,
                    clientId = clientId,
                    messageType = ILinkMessageType.BOT,
                    messageState = ILinkMessageState.FINISH,
                    itemList = listOfNotNull(item),
                    contextToken = contextToken,
                    runId = runId
                )
            )
        )
        val headers = ILinkHeaders.buildPostHeaders(botToken, random = random)
        val responseBody = executePost(
            url = url,
            headers = headers,
            bodyText = body,
            timeoutMs = ILinkProtocol.DEFAULT_API_TIMEOUT_MS,
            endpointLabel = "ilink/bot/sendmessage"
        )
        // The request's clientId overwrites whatever the server returned, so callers always get
        // back the id they sent.
        val response = decodeOrContentError("") {
            json.decodeFromString<ILinkSendMessageResponse>(responseBody)
        }.copy(clientId = clientId)

        // The stale-token check runs before the generic error check, so a response that matches
        // both raises ILinkStaleTokenException. The message falls back to ret when errcode is
        // null.
        if (response.isStaleToken) {
            throw ILinkStaleTokenException(
                "微信会话已过期 (errcode=${response.errcode ?: response.ret}): ${response.errmsg ?: ""}"
            )
        }

        // Any other error flagged by the response becomes a Transient error carrying ret, errcode
        // and errmsg.
        if (response.isError) {
            throw AppError.Transient(
                "${response.ret} errcode=${response.errcode}: ${response.errmsg.orEmpty()}"
            )
        }

        response
    }

    /**
     * Missing or mistyped top-level fields become null instead of failing. Only the root object
     * and each message must decode.
     */
    private fun parseGetUpdatesResponse(
        rawText: String
    ): ILinkGetUpdatesResponse {
        val root = decodeOrContentError("") {
            json.parseToJsonElement(rawText).jsonObject
        }

        // A field that is absent, not a primitive, or not numeric (for example "ret":"abc") yields
        // null.
        val ret = (root["ret"] as? JsonPrimitive)?.intOrNull
        val errcode = (root["errcode"] as? JsonPrimitive)?.intOrNull
        val errmsg = (root["errmsg"] as? JsonPrimitive)?.contentOrNull
        val getUpdatesBuf = (root["get_updates_buf"] as? JsonPrimitive)?.contentOrNull
        val longPollingTimeoutMs = (root["longpolling_timeout_ms"] as? JsonPrimitive)
            ?.longOrNull
        // A missing or non-array msgs field is treated as an empty message list.
        val msgArray = root["msgs"] as? JsonArray ?: JsonArray(emptyList())
        val rawMessages = msgArray.map { element ->
            ILinkInboundEnvelope(
                message = decodeOrContentError("") {
                    json.decodeFromJsonElement<ILinkWeixinMessage>(element)
                },
                rawJson = element.toString()
            )
        }

        return ILinkGetUpdatesResponse(
            ret = ret,
            errcode = errcode,
            errmsg = errmsg,
            msgs = rawMessages,
            getUpdatesBuf = getUpdatesBuf,
            longPollingTimeoutMs = longPollingTimeoutMs
        )
    }

    private suspend fun executePost(
        url: String,
        headers: Map<String, String>,
        bodyText: String,
        timeoutMs: Long,
        endpointLabel: String
    ): String {
        // The outgoing trace is emitted before the request is built, with code 0 because no
        // response exists yet. The QR request body is replaced by "{}", and other bodies are
        // redacted.
        onProtocolTrace?.invoke(
            ILinkProtocolTrace(
                "OUT",
                endpointLabel,
                0,
                if (endpointLabel == "ilink/bot/get_bot_qrcode") "{}" else ILinkRedactor.redactJson(bodyText)
            )
        )
        val request = Request.Builder()
            .url(url)
            .post(bodyText.toRequestBody(JSON_MEDIA_TYPE))
            .apply {
                headers.forEach { (name, value) ->
                    header(name, value)
                }
            }
            .build()
        // The same timeoutMs bounds both the whole call and each read. For getUpdates this is the
        // caller's long-poll timeout.
        val callClient = httpClient.newBuilder()
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
        return executeCallForBody(callClient, request, endpointLabel)
    }

    private suspend fun executeCallForBody(
        httpClient: OkHttpClient,
        request: Request,
        endpointLabel: String
    ): String {
        val call = httpClient.newCall(request)
        val response = awaitCall(call, endpointLabel)
        // use closes the response on every path, including the throws below.
        response.use { safeResponse ->
            val body = try {
                // A missing body is read as an empty string.
                safeResponse.body?.string().orEmpty()
            } catch (error: IOException) {
                // A timeout while reading the body is treated the same way as one raised in
                // awaitCall, so callers see a single timeout signal.
                if (error.isReadOrCallTimeout()) {
                    throw TimeoutControlFlowException(error)
                }
                // The label and the error message are joined with no separator between them.
                throw AppError.Transient("$endpointLabel${error.message}", error)
            }
            // Tracing happens after the body is read but before the status check, so failed
            // responses are traced too. QR endpoints log "{}" in place of their body.
            onProtocolTrace?.invoke(
                ILinkProtocolTrace(
                    "IN",
                    endpointLabel,
                    safeResponse.code,
                    if (endpointLabel == "ilink/bot/get_bot_qrcode" || endpointLabel == "ilink/bot/get_qrcode_status") {
                        "{}"
                    } else {
                        ILinkRedactor.redactJson(body)
                    }
                )
            )

            // A non-2xx status is turned into an AppError by status code and thrown.
            if (!safeResponse.isSuccessful) {
                throw classifyHttpFailure(safeResponse.code, body, endpointLabel)
            }

            return body
        }
    }

    private suspend fun awaitCall(
        call: Call,
        endpointLabel: String
    ): Response {
        // The coroutine suspends until OkHttp's callback resumes it with a response or an
        // exception.
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation {
                // Cancelling the coroutine cancels the HTTP call. The resulting onFailure then
                // sees isCancelled and returns without resuming.
                call.cancel()
            }

            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isCancelled) {
                        return
                    }
                    if (e.isReadOrCallTimeout()) {
                        continuation.resumeWithException(TimeoutControlFlowException(e))
                    } else {
                        continuation.resumeWithException(
                            AppError.Transient("$endpointLabel${e.message}", e)
                        )
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    continuation.deliverResponse(response)
                }
            })
        }
    }

    /**
     * Any InterruptedIOException counts as a timeout, including SocketTimeoutException and
     * OkHttp's call-timeout exception.
     */
    private fun IOException.isReadOrCallTimeout(): Boolean {
        return this is InterruptedIOException &&
            this !is ConnectException &&
            this !is UnknownHostException
    }

    private fun classifyHttpFailure(
        code: Int,
        rawBody: String,
        endpointLabel: String
    ): AppError {
        // The body is redacted and then cut to 300 characters before it goes into the error
        // message.
        val redactedBody = ILinkRedactor.redactJson(rawBody).take(300)

        // 401 and 403 map to Auth and 400, 404 and 422 map to Content. Everything else, for
        // example 429 or 500, maps to Transient.
        return when (code) {
            401, 403 -> AppError.Auth("$endpointLabel HTTP $code$redactedBody")
            404, 422, 400 -> AppError.Content("$endpointLabel HTTP $code$redactedBody")
            else -> AppError.Transient("$endpointLabel HTTP $code 服务暂不可用: $redactedBody")
        }
    }

    private fun buildEndpointUrl(
        baseUrl: String,
        endpoint: String,
        queryBuilder: HttpUrl.Builder.() -> Unit = {}
    ): String {
        val normalizedBase = baseUrl.trim().trimEnd('/')
        val rawUrl = "$normalizedBase/${endpoint.trimStart('/')}"
        // A malformed URL or a scheme other than http or https gives null, which is reported as a
        // Content error.
        val parsedUrl = rawUrl.toHttpUrlOrNull()
            ?: throw AppError.Content("无效的 iLink Base URL: $baseUrl")

        // Query parameters are added through HttpUrl.Builder, so their values are URL-encoded.
        return parsedUrl.newBuilder()
            .apply(queryBuilder)
            .build()
            .toString()
    }

    /**
     * Both exception types become AppError.Content. jsonObject throws IllegalArgumentException
     * when the root is not an object, so that case is covered too.
     */
    private inline fun <T> decodeOrContentError(
        messagePrefix: String,
        block: () -> T
    ): T {
        return try {
            block()
        } catch (error: SerializationException) {
            throw AppError.Content("$messagePrefix${error.message}", error)
        } catch (error: IllegalArgumentException) {
            throw AppError.Content("$messagePrefix${error.message}", error)
        }
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * Unknown keys are ignored and lenient input is accepted. When encoding, null fields are
         * omitted but default values are written.
         */
        val defaultJson: Json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            explicitNulls = false
            encodeDefaults = true
        }
    }

    /**
     * Because it extends IOException, this exception can be thrown inside OkHttp's IOException
     * paths. Only pollQrCodeStatus and getUpdates catch it.
     */
    private class TimeoutControlFlowException(
        cause: Throwable
    ) : IOException("timeout", cause)
}
