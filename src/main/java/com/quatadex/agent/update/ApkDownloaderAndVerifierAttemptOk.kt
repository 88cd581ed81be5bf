/*
 * Runs one blocking OkHttp download attempt inside a coroutine scope, streaming the body into
 * tempFile while feeding every byte to actualDigest and adding it to downloadedBytes. A watcher
 * coroutine started before execute cancels the Call if the scope is cancelled, and the shared
 * requestFinished flag plus the finally block stop it afterwards. Progress reaches collector as
 * Downloading states: once at the start, about every 64 KiB, and once at the end. It returns false
 * with lastErrorMessage set for non-success or bodyless responses, and other failures propagate as
 * exceptions.
 */
package com.quatadex.agent.update

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call

// 使用 OkHttp 执行真实 HTTP 请求，负责流式下载、进度上报和取消联动。

internal suspend fun CoroutineScope.attemptOk(
    call: Call,
    lastErrorMessage: Ref.ObjectRef<String>,
    manifest: UpdateManifest,
    collector: FlowCollector<ApkDownloadState>,
    downloadedBytes: Ref.LongRef,
    tempFile: File,
    actualDigest: MessageDigest
): Boolean {
    val requestFinished = AtomicBoolean(false)
    // OkHttp 读取阻塞本身不一定响应协程取消；取消 watcher 负责在取消时关闭 Call。
    val cancelWatcher = launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
        // Polls every 50 ms, so a cancelled scope cancels the Call within about that delay. The
        // delay throws once the watcher is cancelled; that is caught so the check above still runs.
        while (!requestFinished.get()) {
            if (!coroutineContext.isActive) {
                runCatching { call.cancel() }
                return@launch
            }
            runCatching { delay(50L) }
        }
    }
    return try {
        call.execute().use { response ->
            if (!response.isSuccessful) {
                lastErrorMessage.element = "下载安装包失败：HTTP ${response.code}"
                return@use false
            }
            val responseBody = response.body
            if (responseBody == null) {
                lastErrorMessage.element = "下载安装包失败：响应体为空"
                return@use false
            }
            val contentLength = responseBody.contentLength()
            // Prefers the header length, then the manifest size; for example, contentLength -1
            // with apkSizeBytes 5000000 gives 5000000, and neither positive gives -1 for unknown.
            val totalBytes = when {
                contentLength > 0L -> contentLength
                else -> manifest.apkSizeBytes?.takeIf { it > 0L } ?: -1L
            }
            collector.emit(ApkDownloadState.Downloading(0L, totalBytes))
            responseBody.byteStream().use { input ->
                FileOutputStream(tempFile, false).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var lastProgressEmitAt = 0L
                    while (true) {
                        // Throws CancellationException between chunks, so a cancelled scope stops
                        // writing even when a read returns data.
                        currentCoroutineContext().ensureActive()
                        val bytesRead = input.read(buffer)
                        if (bytesRead <= 0) {
                            break
                        }
                        actualDigest.update(buffer, 0, bytesRead)
                        output.write(buffer, 0, bytesRead)
                        downloadedBytes.element += bytesRead.toLong()
                        // With 16 KiB reads, this emits after every fourth full read, such as at
                        // 65536 bytes.
                        if (downloadedBytes.element - lastProgressEmitAt >= 64 * 1024L) {
                            lastProgressEmitAt = downloadedBytes.element
                            collector.emit(
                                ApkDownloadState.Downloading(downloadedBytes.element, totalBytes)
                            )
                        }
                    }
                    output.flush()
                    // Forces the written bytes to the storage device before the file is closed and
                    // later checked.
                    output.fd.sync()
                }
            }
            collector.emit(ApkDownloadState.Downloading(downloadedBytes.element, totalBytes))
            return@use true
        }
    } finally {
        // The flag is set before cancelling, so the watcher exits its loop instead of cancelling a
        // call that has already finished.
        requestFinished.set(true)
        cancelWatcher.cancel()
    }
}
