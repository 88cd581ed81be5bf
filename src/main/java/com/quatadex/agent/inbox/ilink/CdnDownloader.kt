/*
 * Resolves the AES key before anything else, so media without one fails without a network call. It
 * then builds the URL, fetches, decrypts and stores the plain bytes, and returns the file with
 * their SHA-256 and size. I/O errors and HTTP errors other than 404/410 become AppError.Transient.
 * A missing key or address and a failed decryption become AppError.Content, and 404/410 raises
 * ILinkMediaExpiredException.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.log.AppLogger
import com.quatadex.agent.core.storage.DataPathResolver
import com.quatadex.agent.core.storage.DataPaths
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches an encrypted media blob from the iLink CDN, AES-128-decrypts it and stores the plain
 * bytes under inbox_media.
 */
class CdnDownloader(
    private val httpClient: OkHttpClient,
    private val dataPaths: DataPaths,
    private val logger: AppLogger,
) {
    /**
     * Runs on the IO dispatcher because the OkHttp call and the file write block.
     */
    suspend fun downloadAndDecrypt(meta: ILinkMediaMeta): DownloadedMediaResult = withContext(Dispatchers.IO) {
        val key = AesKeyParser.resolveForMedia(meta.itemAesKeyHex, meta.mediaAesKeyBase64)
            ?: throw AppError.Content("媒体缺少 aes_key")
        val encrypted = fetch(buildUrl(meta))
        val plain = try {
            // A wrong key, or a length that is not a whole number of blocks, throws a
            // GeneralSecurityException here, which is reported as a content error.
            Cipher.getInstance("AES/ECB/PKCS5Padding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
                doFinal(encrypted)
            }
        } catch (e: GeneralSecurityException) {
            throw AppError.Content("媒体解密失败", e)
        }
        val file = DataPathResolver.persistMediaStream(dataPaths, plain.inputStream(), extensionFor(meta), SUBDIR_ILINK)
        logger.d(TAG, "媒体已下载 type=${meta.msgType} bytes=${plain.size}")
        // Hash and size describe the decrypted bytes, not the downloaded ones.
        DownloadedMediaResult(file, sha256Hex(plain), plain.size.toLong())
    }

    /** full_url wins; otherwise encrypt_query_param goes to the download path under the CDN base. */
    private fun buildUrl(meta: ILinkMediaMeta): String {
        // A blank full_url counts as missing.
        meta.fullUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val param = meta.encryptQueryParam?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw AppError.Content("媒体缺少下载地址")
        val base = ILinkProtocol.DEFAULT_CDN_BASE_URL.toHttpUrlOrNull()
            ?: throw AppError.Content("无效的 CDN 地址")
        // The builder encodes param into the query, giving
        // base/download?encrypt_query_param=param.
        return base.newBuilder().addPathSegment("download").addQueryParameter("encrypt_query_param", param).build().toString()
    }

    private fun fetch(url: String): ByteArray {
        val request = Request.Builder().url(url).get().build()
        val response = try {
            httpClient.newCall(request).execute()
        } catch (e: IOException) {
            throw AppError.Transient("媒体下载失败: ${e.message}", e)
        }
        response.use {
            // A link the CDN no longer knows is expired; other failures may pass and are retried.
            if (it.code == 404 || it.code == 410) throw ILinkMediaExpiredException()
            if (!it.isSuccessful) throw AppError.Transient("媒体下载失败 HTTP ${it.code}")
            // The whole body is read into memory; use closes the response on every path.
            return it.body?.bytes() ?: throw AppError.Transient("媒体下载为空")
        }
    }

    /**
     * report.v2.pdf gives pdf; a name without a dot yields an empty string and falls back to the
     * message type.
     */
    private fun extensionFor(meta: ILinkMediaMeta): String =
        meta.fileName?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() }
            ?: when (meta.msgType) {
                "image" -> "jpg"
                "video" -> "mp4"
                "voice" -> "silk"
                else -> "bin"
            }

    companion object {
        private const val TAG = "CdnDownloader"
        private const val SUBDIR_ILINK = "ilink"

        /**
         * Lower-case hex, two digits per byte, 64 characters in all.
         */
        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
