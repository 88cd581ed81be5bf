/*
 * Checks a downloaded APK again and builds the intents that hand it to the system installer.
 * prepareInstall first checks the package name, an exact version match with the manifest, a newer
 * version than the installed one, the SHA-256 digest and the signers. Only after that does it
 * check the unknown-sources permission and wrap the file in a FileProvider Uri. Each outcome comes
 * back as an InstallLaunchResult instead of an exception.
 */
package com.quatadex.agent.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

internal class ApkInstaller(private val context: Context) : UpdateFacade {
    fun canRequestPackageInstalls(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun buildUnknownSourcesSettingsIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    internal fun buildInstallApkIntent(apkFile: File): Intent {
        // If this require fails, it throws IllegalArgumentException, and prepareInstall returns
        // that as Error.
        require(apkFile.isFile) { "APK file does not exist: ${apkFile.absolutePath}" }
        // FileProvider 必须能够代表系统安装器读取该文件；不要使用 file:// Uri。
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )

        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME_TYPE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    fun prepareInstall(apkFile: File, manifest: UpdateManifest): InstallLaunchResult {
        // 安装前必须在调用系统安装器前再校验一次。
        val verified = try {
            val packageManager = context.packageManager
            val archive = packageManager.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            val installed = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            // The version must equal the manifest's and be higher than the installed one. For
            // example, with installed 41 and manifest 42, an archive of 42 passes, but an archive
            // of 43 fails.
            archive != null &&
                archive.packageName == installed.packageName &&
                archive.longVersionCode == manifest.versionCode.toLong() &&
                archive.longVersionCode > installed.longVersionCode &&
                ApkDownloaderAndVerifier.verifyFileSha256(apkFile, manifest.sha256) &&
                signersAllowUpdate(installed.signingInfo, archive.signingInfo)
        } catch (_: Exception) {
            // Any exception while reading package info or hashing counts as a failed check.
            false
        }
        if (!verified) {
            return InstallLaunchResult.Error("安装包的摘要、版本或签名校验失败，请重新检查更新。")
        }

        // The permission is checked only after verification, so the settings screen is offered
        // only for an APK that would be installed.
        if (!canRequestPackageInstalls()) {
            return InstallLaunchResult.NeedsUnknownSourcesPermission(buildUnknownSourcesSettingsIntent())
        }

        return try {
            InstallLaunchResult.ReadyToInstall(buildInstallApkIntent(apkFile))
        } catch (error: Throwable) {
            InstallLaunchResult.Error(
                "调起系统安装器失败：${error.message ?: "FileProvider 路径受限"}"
            )
        }
    }

    /**
     * Returns false when either side's signing info is null or has no signers.
     */
    private fun signersAllowUpdate(installed: SigningInfo?, candidate: SigningInfo?): Boolean {
        if (installed == null || candidate == null) return false
        val installedSigners = installed.apkContentsSigners.orEmpty().toSet()
        val candidateSigners = candidate.apkContentsSigners.orEmpty().toSet()
        if (installedSigners.isEmpty() || candidateSigners.isEmpty()) return false
        // A single-signer candidate may list the installed certificate in its rotation history.
        // Multi-signer sets must match exactly, ignoring order.
        if (!installed.hasMultipleSigners() && !candidate.hasMultipleSigners()) {
            // Single-signer rotation uses the PackageManager-verified lineage.
            return installedSigners == candidateSigners ||
                candidate.signingCertificateHistory.orEmpty().contains(installedSigners.single())
        }
        return installedSigners == candidateSigners
    }

    companion object {
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
