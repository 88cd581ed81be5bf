package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.log.AppLogger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

/**
 * 调用 OpenAI 兼容端点的非流式 ASR 接口 POST /audio/transcriptions，以 multipart/form-data
 * 上传本地音频文件并返回转写文本；未配置模型时使用默认模型 qwen-audio-3.0-asr-flash。
 */
internal class OpenAiCompatClientTranscribeOnTarget2(
    private val audio: File,  // 本地音频文件，必须存在且为普通文件
    private val client: OpenAiCompatClient,  // 提供 HTTP 客户端、JSON 解析器与响应成功校验
    private val target: EndpointTarget,  // 携带 baseUrl、API Key 与 modelId
    private val mime: String,  // 音频 MIME 字符串；解析失败时回退 DEFAULT_AUDIO_MEDIA_TYPE
) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        if (audio.exists().not() || audio.isFile.not()) {
            throw AppError.Content("语音文件不存在：${audio.name}")
        }
        val baseUrl = client.requireNormalizedBaseUrl(target.baseUrl)
        // 校验 API Key
        val apiKey = client.requireApiKey(target.apiKey)
        // 模型 ID 兜底默认值：未配置时回退到默认模型
        val model = target.modelId.takeIf { it.isNotBlank() }
            ?: DEFAULT_ZHIPU_ASR_MODEL_ID
        // 从 mime 字符串解析 MediaType；
        // 解析失败（null）时回退 DEFAULT_AUDIO_MEDIA_TYPE
        val mediaType = mime.toMediaTypeOrNull()
            ?: OpenAiCompatClient.DEFAULT_AUDIO_MEDIA_TYPE
        // 记录 ASR 请求日志，包含模型、文件名、MIME 类型与文件大小
        client.logger?.let { it.i("OpenAiCompatClient", "ASR request model=$model file=${audio.name} mime=$mediaType bytes=${audio.length()}") }
        // 构建 multipart/form-data 请求体：先放字段 model，再放 file part
        // asRequestBody(mediaType) 由 OkHttp 直接读本地文件，不需要先把整文件读进内存
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            // 字段 1：model
            .addFormDataPart("model", model)
            // 字段 2：file，part 名固定为 "file"，并指定原始文件名
            .addFormDataPart(
                "file",
                audio.name,
                audio.asRequestBody(mediaType),
            )
            .build()
        // 发起非流式 POST：Content-Type 由请求体决定（multipart/form-data; boundary=...）
        val request = Request.Builder()
            .url("$baseUrl/audio/transcriptions")
            .header("Authorization", "Bearer $apiKey")
            .post(body)
            .build()
        // 使用按 target 配置的 OkHttpClient 执行请求，并由 executeCall 交给 parseResponse 解析响应
        return client.executeCall(client.configuredClient(target).newCall(request)) { parseResponse(it) }
    }

    /**
     * 解析非流式响应体：body 为 JSON 对象时取 "text" 字段，缺失时取 "transcript"。
     * JSON 中含 error 时交给 HttpErrorClassifier 归类；body 不是 JSON 对象时直接返回原文。
     */
    private fun parseResponse(response: Response): String {
        // 先校验响应是否成功
        client.ensureSuccess(response)
        val rawBody = response.body?.string().orEmpty().trim()
        if (rawBody.isEmpty()) {
            throw AppError.Transient("ASR 返回空响应")
        }
        // 尝试把响应解析为 JsonObject；解析失败或不是对象时按纯文本处理
        val json = runCatching {
            client.json.parseToJsonElement(rawBody) as? JsonObject
        }.getOrNull()
        if (json != null) {
            json["error"]?.takeUnless { it is JsonNull }?.let {
                throw HttpErrorClassifier.classifyErrorBody(response.code, rawBody)
            }
            // 优先 text，缺失时取 transcript
            val text = (json["text"] ?: json["transcript"])?.let { with(client) { it.asContentOrNull() } }
            if (text != null) return text
            // 响应中没有可用的文本内容，抛 Content 异常
            throw AppError.Content("ASR 响应缺少转写文本")
        }
        // 响应不是 JSON 对象（纯文本），直接作为转录结果返回
        return rawBody
    }

    private companion object {
        private const val DEFAULT_ZHIPU_ASR_MODEL_ID = "qwen-audio-3.0-asr-flash"
    }
}
