/*
 * Tests the update path under Robolectric with the log, data and update Koin modules.
 * UpdateChecker reads the manifest URL from SettingsRepository, ApkDownloaderAndVerifier fetches
 * and hashes the APK, and ApkInstaller checks a staged APK before building an installer intent.
 * Test APKs are built at run time with aapt, keytool and jarsigner, so the host needs those tools
 * and the framework resource APK at the path used. UpdateServerStandIn serves the manifest and
 * APK. One test uses a raw ServerSocket instead, stalling mid-body to show that cancelling ends a
 * blocked read.
 */
package com.quatadex.agent.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.app.di.updateModule
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.settings.SettingsRepository
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.UpdateServerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateJobsTest {
    @get:Rule val koin = CoreKoinRule(logModule, dataModule, updateModule)
    @get:Rule val tmp = TemporaryFolder()

    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /** An APK made and signed here, as a release build would be. */
    private fun apk(packageName: String = "com.quatadex.agent", versionCode: Int = 4): File {
        // A new folder per call lets one test build several APKs without them overwriting each
        // other.
        val dir = tmp.newFolder()
        val manifest = File(dir, "AndroidManifest.xml").apply {
            // The manifest holds only a package name and version; versionName follows the code, so
            // 4 gives 1.0.4.
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" android:versionCode="$versionCode" android:versionName="1.0.$versionCode"/>""")
        }
        val apk = File(dir, "app.apk")
        val bin = System.getProperty("java.home") + "/bin/"
        val keystore = File(dir, "release.jks")
        // -f overwrites any output; linking against framework-res lets aapt resolve the android:
        // attributes.
        run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
        // Each call creates a new 2048-bit RSA key, so two APKs from separate calls carry
        // different signers.
        run(bin + "keytool", "-genkeypair", "-keystore", keystore.path, "-storepass", "secret", "-keypass", "secret",
            "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=QuataDex", "-validity", "2")
        // Signs the APK with the key under the release alias.
        run(bin + "jarsigner", "-keystore", keystore.path, "-storepass", "secret", apk.path, "release")
        return apk
    }

    /**
     * Output is merged and read to its end so a full pipe cannot stall the tool; the command must
     * exit 0, or the test fails.
     */
    private fun run(vararg command: String) =
        assertEquals(0, ProcessBuilder(*command).redirectErrorStream(true).start().also { it.inputStream.readBytes() }.waitFor())

    /**
     * Writes the server's manifest URL into settings before each check, so one test can query
     * several servers in turn.
     */
    private fun check(server: UpdateServerStandIn): UpdateCheckResult = runBlocking {
        koin.get<SettingsRepository>().update { it.copy(updateManifestUrl = server.manifestUrl) }
        koin.get<UpdateChecker>().checkForUpdates()
    }

    @Test
    fun checkOffersNewerVersionsForcesBelowMinimumAndReportsErrors() {
        val apk = apk()
        UpdateServerStandIn(apk, versionCode = 4, versionName = "1.0.4", changelog = "修复报价").use { server ->
            val offered = check(server) as UpdateCheckResult.UpdateAvailable
            assertEquals("修复报价", offered.manifest.changelog)
            assertEquals(false, offered.isForced)
            // The APK URL is taken as the manifest URL with version.json replaced by app.apk.
            assertEquals(server.manifestUrl.replace("version.json", "app.apk"), offered.manifest.apkUrl)
        }
        // A minimum supported version of 4 turns the same offer into a forced update.
        UpdateServerStandIn(apk, versionCode = 4, versionName = "1.0.4", minSupportedVersion = 4).use {
            assertTrue((check(it) as UpdateCheckResult.UpdateAvailable).isForced)
        }
        UpdateServerStandIn(apk, versionCode = 3, versionName = "1.0.0-preview3").use {
            assertEquals(UpdateCheckResult.UpToDate, check(it))
        }
        // Closed before the check, so the request cannot connect and the checker reports Error.
        val closed = UpdateServerStandIn(apk, versionCode = 4, versionName = "1.0.4").also { it.close() }
        assertTrue(check(closed) is UpdateCheckResult.Error)
    }

    @Test
    fun downloadVerifiesTheShaFallsBackAndRunsThePreUpdateBackup() = runBlocking {
        val downloader = koin.get<ApkDownloaderAndVerifier>()
        // The primary source fails, so a successful result shows the download fell back.
        UpdateServerStandIn(apk(), versionCode = 4, versionName = "1.0.4", primaryFails = true).use { server ->
            val manifest = (check(server) as UpdateCheckResult.UpdateAvailable).manifest
            var lastPercent = -1
            // This overload reports progress through the callback and returns the final result;
            // the last value reported must be 100.
            val result = downloader.downloadAndVerify(manifest) { lastPercent = it }
            val file = (result as ApkDownloadResult.Success).apkFile
            // The stored file is named after the expected SHA-256.
            assertEquals("update-${manifest.sha256}.apk", file.name)
            assertEquals(100, lastPercent)
            // The pre-update backup ran before the file was reported verified.
            assertTrue(koin.get<com.quatadex.agent.core.storage.DataPaths>().backupsDir.listFiles().orEmpty()
                .any { it.name.startsWith("DreamFlutterMobile_PreUpdate") })

            // Sixty-four zeros cannot match the real hash. This overload returns the states as a
            // flow, and the last state must be the checksum failure.
            val tampered = manifest.copy(sha256 = "0".repeat(64))
            val states = downloader.downloadAndVerify(tampered).toList()
            assertEquals(
                ApkDownloadState.Failed("安装包 SHA-256 校验失败，文件可能已损坏或被篡改，已自动清理。"),
                states.last(),
            )
        }
    }

    @Test
    fun cancellingADownloadStopsAReadThatTheServerStalls() = runBlocking {
        // Backlog 1 on loopback, with port 0 so the system picks a free port.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            // Headers and the first 1 KiB of a 1 MiB body, then nothing more.
            thread(isDaemon = true) {
                server.accept().use { socket ->
                    val request = socket.getInputStream().bufferedReader()
                    // Skips the request headers up to the blank line that ends them.
                    while (request.readLine().orEmpty().isNotEmpty()) Unit
                    // Declares 1 MiB but sends only 1 KiB, so the client blocks waiting for the
                    // rest.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1048576\r\n\r\n".toByteArray() + ByteArray(1024))
                    // Blocks until the client closes the connection, keeping the socket open
                    // during the stall.
                    request.read()
                }
            }
            val manifest = UpdateManifest(versionCode = 4, versionName = "1.0.4", apkUrl = "http://127.0.0.1:${server.localPort}/app.apk", sha256 = "0".repeat(64))
            val started = CompletableDeferred<Unit>()
            // started completes on the first emitted state, which shows the download began before
            // it is cancelled.
            val download = launch(Dispatchers.IO) { koin.get<ApkDownloaderAndVerifier>().downloadAndVerify(manifest).collect { started.complete(Unit) } }
            started.await()
            // Gives the download time to reach the stalled read.
            delay(300)
            download.cancel()
            // If cancellation did not break the blocked read, join would outlast 5 s and the
            // timeout would fail the test.
            withTimeout(5_000) { download.join() }
        }
    }

    @Test
    fun installOpensTheInstallerOnlyForAMatchingSignedApk() {
        val installer = koin.get<ApkInstaller>()
        val pm = context.packageManager
        val apk = apk()
        // The hash matches the staged file; apkUrl is empty because nothing is downloaded here.
        val manifest = UpdateManifest(versionCode = 4, versionName = "1.0.4", apkUrl = "", sha256 = sha256(apk))
        val staged = File(koin.get<com.quatadex.agent.core.storage.DataPaths>().stagingDir.apply { mkdirs() }, "update.apk")
        apk.copyTo(staged)
        // The installed app carries the same release signer.
        shadowOf(pm).getInternalMutablePackageInfo(context.packageName).signingInfo =
            pm.getPackageArchiveInfo(staged.path, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo

        // Until the app may request package installs, the installer asks for that permission
        // instead of returning an intent.
        assertTrue(installer.prepareInstall(staged, manifest) is InstallLaunchResult.NeedsUnknownSourcesPermission)
        shadowOf(pm).setCanRequestPackageInstalls(true)
        val intent = (installer.prepareInstall(staged, manifest) as InstallLaunchResult.ReadyToInstall).intent
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(ApkInstaller.APK_MIME_TYPE, intent.type)
        // The intent shares the APK through a content URI, not a file path.
        assertEquals("content", intent.data!!.scheme)

        // This APK differs from the installed app both in package name and, because apk() makes a
        // new key, in signer.
        val other = apk(packageName = "com.example.other")
        assertTrue(installer.prepareInstall(other, manifest.copy(sha256 = sha256(other))) is InstallLaunchResult.Error)
    }

    /**
     * Lowercase hex of the digest: 32 bytes give 64 characters, with %02x printing negative bytes
     * as their unsigned value.
     */
    private fun sha256(file: File) =
        java.security.MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}
