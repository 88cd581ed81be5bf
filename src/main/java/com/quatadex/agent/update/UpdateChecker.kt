/*
 * Fetches an update manifest over HTTP and turns it into an UpdateCheckResult. checkForUpdates
 * reads the current settings and picks the manifest URL, taking the override first and then the
 * settings value. With no URL it returns either a demo result or NotConfigured. Otherwise it runs
 * a blocking OkHttp call on the IO dispatcher, with a watcher coroutine that cancels the call if
 * the check is cancelled. The body is decoded with a lenient Json, resolveRelativeUrls resolves
 * relative links against the request URL, and evaluateManifest validates the fields and compares
 * version codes. Each failure becomes an Error result instead of an exception, except coroutine
 * cancellation, which propagates.
 */
package com.quatadex.agent.update

import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.settings.SettingsRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** 业务侧检查更新编排。 */
class UpdateChecker(
    private val httpClient: OkHttpClient,
    private val settingsRepository: SettingsRepository,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val currentVersionCode: Int = 3,
    private val isDebugToolsSupported: Boolean = false,
    private val json: Json = defaultJson,
) {
    /**
     * 检查是否有新版本。
     *
     * @param overrideManifestUrl 非空时优先于设置中的地址。
     * @param allowDemoSimulation 是否允许演示模拟（仅在未配置更新源地址、支持调试工具且开启演示模式时生效）。
     */
    suspend fun checkForUpdates(
        overrideManifestUrl: String? = null,
        allowDemoSimulation: Boolean = true,
    ): UpdateCheckResult =
        withContext(dispatchers.io) {
            // Settings are read once per check and supply both the fallback URL and the demo-mode
            // flag.
            val settings = settingsRepository.getCurrentSettings()
            // A whitespace-only override trims to empty, so takeIf yields null and the settings
            // URL is used instead.
            val manifestUrl =
                overrideManifestUrl?.trim()?.takeIf { it.isNotEmpty() }
                    ?: settings.updateManifestUrl.trim()

            if (manifestUrl.isEmpty()) {
                // All three conditions must hold. The simulated version is current plus one, so it
                // always counts as newer, and isDemoSimulated lets callers tell it apart.
                if (allowDemoSimulation && isDebugToolsSupported && settings.useDemoModel) {
                    return@withContext UpdateCheckResult.UpdateAvailable(
                        manifest =
                        UpdateManifest(
                            versionCode = currentVersionCode + 1,
                            versionName = "1.1.0-demo",
                            minSupportedVersion = 1,
                            apkUrl = DEMO_APK_URL,
                            sha256 = "0".repeat(64),
                            changelog = "演示模拟新版：\n1. 优化报价 PDF 分页排版与表头；\n2. 提升微信收件箱断网补拉稳定性。",
                            publishedAt = "2026-12-05T10:00:00+08:00",
                        ),
                        isForced = false,
                        currentVersionCode = currentVersionCode,
                        isDemoSimulated = true,
                    )
                }
                return@withContext UpdateCheckResult.NotConfigured(
                    "尚未配置更新源 URL，请先在隐藏管理员页「数据与运维管理」填写 version.json 地址。",
                )
            }

            if (!manifestUrl.startsWith("http://", ignoreCase = true) &&
                !manifestUrl.startsWith("https://", ignoreCase = true)
            ) {
                return@withContext UpdateCheckResult.Error("更新源 URL 格式无效，仅支持 http/https 地址：$manifestUrl")
            }

            val request =
                try {
                    Request.Builder().url(manifestUrl).get().build()
                } catch (error: IllegalArgumentException) {
                    return@withContext UpdateCheckResult.Error(
                        buildString { append("更新源 URL 不合法：").append(error.message ?: manifestUrl) },
                    )
                }

            val responseBody =
                try {
                    val call = httpClient.newCall(request)
                    val (body, httpError) =
                        coroutineScope<Pair<String?, UpdateCheckResult.Error?>> {
                            // Tells the watcher whether the call has already completed, so a
                            // finished call is not cancelled.
                            val finished = AtomicBoolean(false)
                            // 协程被取消时中断仍在进行的网络请求
                            val cancelWatcher =
                                launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) {
                                    // UNDISPATCHED starts the watcher at once, so it is already
                                    // suspended here before execute blocks the thread. It ends
                                    // when the scope is cancelled or when cancelWatcher.cancel
                                    // runs below.
                                    try {
                                        awaitCancellation()
                                    } finally {
                                        if (!finished.get()) {
                                            call.cancel()
                                        }
                                    }
                                }
                            try {
                                // execute blocks the IO thread. If the scope is cancelled
                                // meanwhile, the watcher's call.cancel makes execute or the body
                                // read throw.
                                val result = call.execute()

                                // use closes the response in both the error and the success
                                // branch.
                                result.use { response ->
                                    if (!response.isSuccessful) {
                                        finished.set(true)
                                        null to UpdateCheckResult.Error(
                                            "检查更新失败：服务器返回 HTTP ${response.code}",
                                        )
                                    } else {
                                        // The body is read fully before finished is set, so a
                                        // cancellation during the read still cancels the call. A
                                        // missing body becomes an empty string and is rejected
                                        // later as empty.
                                        val text = response.body?.string().orEmpty()
                                        finished.set(true)
                                        text to null
                                    }
                                }
                            } finally {
                                // Setting the flag here covers exceptions thrown by execute.
                                // Cancelling the watcher then runs its finally block, which sees
                                // finished and skips call.cancel.
                                finished.set(true)
                                cancelWatcher.cancel()
                            }
                        }
                    if (httpError != null) {
                        return@withContext httpError
                    }
                    body.orEmpty()
                } catch (error: CancellationException) {
                    // Rethrown so that cancellation propagates instead of being reported as a
                    // network error.
                    throw error
                } catch (error: Throwable) {
                    // When the exception came from a call cancelled by the watcher, the coroutine
                    // is no longer active and this throws CancellationException, so a cancelled
                    // check returns no Error.
                    currentCoroutineContext().ensureActive()
                    return@withContext UpdateCheckResult.Error(
                        "检查更新失败：" + (error.message ?: "网络连接异常"),
                    )
                }

            if (responseBody.isBlank()) {
                return@withContext UpdateCheckResult.Error("更新清单内容为空")
            }

            val manifest =
                try {
                    // ignoreUnknownKeys lets the manifest carry extra fields. Any decoding failure
                    // is turned into an Error.
                    json.decodeFromString(UpdateManifest.serializer(), responseBody)
                } catch (error: Throwable) {
                    return@withContext UpdateCheckResult.Error(
                        "更新清单 JSON 解析失败：" + (error.message ?: "格式错误"),
                    )
                }

            // request.url is the parsed HttpUrl of the manifest, so relative download paths
            // resolve against the manifest's location.
            val resolvedManifest = resolveRelativeUrls(manifest, request.url)
            evaluateManifest(resolvedManifest, currentVersionCode)
        }

    companion object {
        const val DEMO_APK_URL: String = "demo://local/quatadex-demo.apk"

        /**
         * Matches exactly 64 hex characters in either case, with nothing else around them.
         */
        private val SHA256_HEX_REGEX: Regex = Regex("^[0-9a-fA-F]{64}$")

        private val defaultJson: Json =
            Json {
                ignoreUnknownKeys = true
                isLenient = true
            }

        internal fun resolveRelativeUrls(
            manifest: UpdateManifest,
            manifestUrl: HttpUrl,
        ): UpdateManifest {
            fun resolveOne(value: String): String {
                val trimmed = value.trim()
                if (trimmed.isEmpty()) return trimmed
                if (trimmed.startsWith("http://", ignoreCase = true) ||
                    trimmed.startsWith("https://", ignoreCase = true) ||
                    trimmed.startsWith("demo://", ignoreCase = true)
                ) {
                    return trimmed
                }
                return manifestUrl.resolve(trimmed)?.toString() ?: trimmed
            }

            // Only the URL fields are replaced. Blank fallback entries are dropped, and a blank
            // releaseNotesUrl becomes null.
            return manifest.copy(
                apkUrl = resolveOne(manifest.apkUrl),
                fallbackApkUrls = manifest.fallbackApkUrls.map(::resolveOne).filter { it.isNotBlank() },
                releaseNotesUrl = manifest.releaseNotesUrl?.let(::resolveOne)?.takeIf { it.isNotBlank() },
            )
        }

        fun evaluateManifest(
            manifest: UpdateManifest,
            currentVersionCode: Int,
        ): UpdateCheckResult {
            // Checks run in order and the first failure is returned.
            if (manifest.versionCode <= 0 || manifest.versionName.isBlank()) {
                return UpdateCheckResult.Error("更新清单缺少有效的 versionCode 或 versionName")
            }
            if (manifest.apkUrl.isBlank()) {
                return UpdateCheckResult.Error("更新清单缺少 apkUrl 下载地址")
            }
            val sha = manifest.sha256.trim()
            if (!SHA256_HEX_REGEX.matches(sha)) {
                return UpdateCheckResult.Error("更新清单 sha256 校验值格式无效")
            }
            // Example: with current 3, minSupportedVersion 4 and versionCode 3, forced is true, so
            // the result is a forced UpdateAvailable even though versionCode is not newer. With
            // current 3, versionCode 3 and minSupportedVersion 1, the result is UpToDate.
            val forced = currentVersionCode < manifest.minSupportedVersion
            val hasNew = manifest.versionCode > currentVersionCode || forced
            return if (!hasNew) {
                UpdateCheckResult.UpToDate
            } else {
                UpdateCheckResult.UpdateAvailable(
                    manifest = manifest,
                    isForced = forced,
                    currentVersionCode = currentVersionCode,
                )
            }
        }
    }
}
