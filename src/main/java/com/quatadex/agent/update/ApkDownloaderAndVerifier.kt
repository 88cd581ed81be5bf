package com.quatadex.agent.update

import com.quatadex.agent.core.storage.DataPaths
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import okhttp3.OkHttpClient

/**
 * Downloads the update APK into the staging directory, checks its SHA-256 against the manifest and
 * runs the pre-update backup before reporting it verified.
 */
class ApkDownloaderAndVerifier(
    internal val httpClient: OkHttpClient,
    internal val dataPaths: DataPaths,
    internal val preUpdateBackupHook: PreUpdateBackupHook = PreUpdateBackupHook.NoOp,
) {
    /** In-flight downloads keyed by the manifest's normalized sha256. */
    internal val active = ConcurrentHashMap<String, CompletableDeferred<ApkDownloadState>>()

    fun downloadAndVerify(manifest: UpdateManifest): Flow<ApkDownloadState> = flow {
        try {
            ApkDownloaderAndVerifierDownloadAndVerify(manifest, this@ApkDownloaderAndVerifier)(this)
        } catch (error: Throwable) {
            emitDownloadFailure(error)
        }
    }

    /** Runs the download to its end, reporting progress in percent while the total is known. */
    suspend fun downloadAndVerify(manifest: UpdateManifest, onProgress: (Int) -> Unit): ApkDownloadResult {
        val result = CompletableDeferred<ApkDownloadState>()
        downloadAndVerify(manifest).collect(
            ResultCollector(result) { state ->
                if (state is ApkDownloadState.Downloading && state.totalBytes > 0L) {
                    onProgress((state.bytesDownloaded * 100 / state.totalBytes).toInt().coerceIn(0, 100))
                }
            },
        )
        return when (val state = result.await()) {
            is ApkDownloadState.Verified -> ApkDownloadResult.Success(state.apkFile)
            is ApkDownloadState.Failed -> ApkDownloadResult.Error(state.message)
            is ApkDownloadState.Downloading -> ApkDownloadResult.Error("下载安装包失败")
        }
    }

    companion object {
        /** The 32 bytes of a 64-character hex SHA-256, or null when it isn't one. */
        fun decodeHexSha256(hex: String): ByteArray? {
            val clean = hex.trim().lowercase()
            if (clean.length != 64 || clean.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
            return ByteArray(32) { i -> clean.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
        }

        fun verifyFileSha256(file: File, sha256: String): Boolean {
            val expected = decodeHexSha256(sha256) ?: return false
            if (!file.isFile) return false
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return MessageDigest.isEqual(digest.digest(), expected)
        }
    }
}

/** The end of [ApkDownloaderAndVerifier.downloadAndVerify] with progress callback. */
sealed interface ApkDownloadResult {
    data class Success(val apkFile: File) : ApkDownloadResult
    data class Error(val message: String) : ApkDownloadResult
}
