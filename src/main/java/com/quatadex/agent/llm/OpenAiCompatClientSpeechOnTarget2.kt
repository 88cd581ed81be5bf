/*
 * Synthesizes speech with one POST and saves the returned bytes as an MP3 file through
 * writeAudioAtomically, returning that file. A blank model or voice falls back to a default. A
 * response typed as JSON, or one with empty audio, becomes an error instead of being saved.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import java.io.File
import java.util.Locale
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 调用 OpenAI 兼容的语音合成接口（`POST /audio/speech`），请求 MP3 格式并将音频写入文件。
 */
private suspend fun OpenAiCompatClient.speechOnTarget(
    text: String,
    target: EndpointTarget,
    voice: String,
): File {
    if (text.isBlank()) throw AppError.Content("朗读文本不能为空")
    val baseUrl = requireNormalizedBaseUrl(target.baseUrl)
    val apiKey = requireApiKey(target.apiKey)
    val model = target.modelId.ifBlank { "qwen-audio-3.0-tts-plus" }
    // A non-blank voice is sent untrimmed; only an empty or whitespace-only value is replaced.
    val safeVoice = voice.ifBlank { "longanhuan_v3.6" }

    val payload = buildJsonObject {
        put("model", model)
        put("input", text)
        put("voice", safeVoice)
        put("response_format", "mp3")
    }.toString()

    val request = Request.Builder()
        .url("$baseUrl/audio/speech")
        .header("Authorization", "Bearer $apiKey")
        .post(payload.toRequestBody(OpenAiCompatClient.JSON_MEDIA_TYPE_WITH_CHARSET))
        .build()
    val call = configuredClient(target).newCall(request)
    return executeCall(call) { response ->
        response.ensureSuccess()
        // 响应类型为 application/json 时按错误体处理，避免把错误内容当作音频写入。
        val responseBody = response.body
            ?: throw AppError.Transient("语音合成返回空响应体")
        val mediaType = responseBody.contentType()
        // Only type and subtype are kept, lower-cased, so "Application/JSON; charset=utf-8"
        // becomes "application/json" and matches below.
        val subtype = mediaType?.let { "${it.type}/${it.subtype}".lowercase(Locale.ROOT) }
        // With no content type, subtype is null and the body is treated as audio.
        if (subtype == "application/json") {
            val errorBody = responseBody.string()
            // The status code and error text go to the classifier, and the error it returns is
            // thrown.
            throw HttpErrorClassifier.classifyErrorBody(response.code, errorBody)
        }
        // The whole audio body is read into memory before being written.
        val audioBytes = responseBody.bytes()
        if (audioBytes.isEmpty()) {
            throw AppError.Transient("语音合成返回空音频")
        }
        writeAudioAtomically(audioBytes, "mp3")
    }
}
