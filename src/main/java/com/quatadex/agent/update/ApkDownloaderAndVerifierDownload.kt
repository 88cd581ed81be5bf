/*
 * Downloads an update APK named by a manifest and reports progress and the outcome as a Flow of
 * download states. The expected SHA-256 is parsed first, then the primary and fallback URLs are
 * tried in order, each with a fresh digest and a failure message shared with the attempt. The
 * first successful download whose digest matches stops the loop. The file then moves to a name
 * keyed by its hash, the backup hook runs, and Verified is emitted; every early exit emits Failed
 * instead.
 */
package com.quatadex.agent.update

import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.jvm.internal.Ref
import okhttp3.Request

internal fun ApkDownloaderAndVerifier.download(manifest: UpdateManifest): Flow<ApkDownloadState> = flow {
        // Lowercasing lets an uppercase manifest hash still produce the same file name.
        val sha256 = manifest.sha256.trim().lowercase()
        val digest = ApkDownloaderAndVerifier.decodeHexSha256(sha256)
        if (digest == null) {
            emit(ApkDownloadState.Failed("更新清单 sha256 格式无效，已取消下载"))
            return@flow
        }

        // The primary URL is tried first, and blank or repeated entries are dropped, so ["a", " a
        // ", ""] becomes ["a"].
        val candidateUrls =
            (listOf(manifest.apkUrl.trim()) + manifest.fallbackApkUrls.map(String::trim))
                .filter(String::isNotEmpty)
                .distinct()
        val validUrls = candidateUrls.filter { url ->
            url.startsWith("http://", ignoreCase = true) ||
                url.startsWith("https://", ignoreCase = true)
        }
        if (validUrls.isEmpty()) {
            emit(ApkDownloadState.Failed("APK 下载地址无效：${manifest.apkUrl.trim()}"))
            return@flow
        }

        dataPaths.ensureDirectories()
        val stagingDir = dataPaths.stagingDir
        // A file already at this path from an earlier run may hold the same content.
        val finalFile = File(stagingDir, "update-$sha256.apk")

        val tempPart = File.createTempFile(".download-", ".part", stagingDir)

        try {
            // Shared with the download attempt, which may replace the message.
            val lastFailure = Ref.ObjectRef<String>()
            lastFailure.element = "下载安装包失败"
            var downloadVerified = false

            for ((index, url) in validUrls.withIndex()) {
                val request = Request.Builder().url(url).get().build()
                var success = false

                val md = MessageDigest.getInstance("SHA-256")
                val downloadedBytes = Ref.LongRef()

                try {
                    val call = httpClient.newCall(request)
                    // coroutineScope returns only after any child work started by attemptOk has
                    // finished.
                    success = coroutineScope {
                        attemptOk(call, lastFailure, manifest, this@flow, downloadedBytes, tempPart, md)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // If the collector was cancelled meanwhile, this throws instead of moving on
                    // to the next URL.
                    currentCoroutineContext().ensureActive()
                    lastFailure.element = "下载或校验安装包失败，请检查网络和存储空间后重试。"
                    success = false
                }

                // A successful attempt is accepted only if the bytes fed into md match the
                // manifest digest.
                if (success && MessageDigest.isEqual(md.digest(), digest)) {
                    downloadVerified = true
                    break
                }
                tempPart.delete()
                // A download that completes but fails the checksum replaces the message the
                // attempt left.
                if (success) lastFailure.element = "安装包 SHA-256 校验失败，文件可能已损坏或被篡改，已自动清理。"

                if (index >= validUrls.lastIndex) {
                    emit(ApkDownloadState.Failed(lastFailure.element))
                    return@flow
                }
            }

            if (!downloadVerified) {
                tempPart.delete()
                emit(ApkDownloadState.Failed(lastFailure.element))
                return@flow
            }

            try {
                Files.move(tempPart.toPath(), finalFile.toPath())
            } catch (_: FileAlreadyExistsException) {
                // An existing file with the right hash is kept, and the temp copy is removed in
                // finally.
                if (!ApkDownloaderAndVerifier.verifyFileSha256(finalFile, sha256)) {
                    Files.move(
                        tempPart.toPath(),
                        finalFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
            }

            try {
                // If the backup fails, Verified is withheld even though the checked APK is already
                // in staging.
                preUpdateBackupHook.runBeforeUpdate()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                emit(ApkDownloadState.Failed("更新前备份失败。请检查存储空间后重试。"))
                return@flow
            }
            emit(ApkDownloadState.Verified(finalFile, sha256))
        } finally {
            tempPart.delete()
        }
    }
